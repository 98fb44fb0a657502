/*
 * Serializes any object to bytes and back, selected by a protocol byte: 1 uses Hessian, 4 uses
 * Hessian2, and 2 and 3 are refused. Any other value is refused with a localized message from
 * LogResources. Each call builds a fresh stream through the public create methods. Each of those
 * methods attaches the one serializer factory made in the constructor from the given loader, with
 * the enum serializer factory added.
 */
package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectSerialization implements
                                CustomSerialization<Object> {

    /**
     * Passed to the serializer factory at construction.
     */
    private ClassLoader             loader;
    private ObjectSerializerFactory serializerFactory;

    public ObjectSerialization(ClassLoader loader) {
        this.loader = loader;
        serializerFactory = new ObjectSerializerFactory(loader);
    	serializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    @Override
    public byte[] serialize(byte protocol, Object msg) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The output buffer is created before the switch, so refused protocols still allocate it
        // before throwing.
        switch (protocol) {
            case 1:
                HessianOutput hout = createHessianOutput(bout);
                hout.writeObject(msg);
                return bout.toByteArray();
            case 4:
                Hessian2Output h2out = createHessian2Output(bout);
                h2out.writeObject(msg);
                // Flushing moves any buffered Hessian2 output into bout before toByteArray is
                // called.
                h2out.flush();
                return bout.toByteArray();
            case 2:
            case 3:
            	throw new IllegalArgumentException("由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
            default:
                // The unrecognised protocol byte is passed in as the argument of the localized
                // message.
                throw new IllegalArgumentException(LogResources.getLog("invalidSerializeType",
                    new Object[] { protocol }));
        }
    }

    @Override
    public Object deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
        // Reading starts at idx and runs to the end of the array. For example, with 40 bytes and
        // idx 4, 36 bytes are read.
        ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, (bytes.length - idx));
        switch (protocol) {
            case 1:
                HessianInput hin = createHessianInput(input);
                // No expected type is given, so the type recorded in the stream decides the class
                // of the result, resolved through the factory.
                return hin.readObject();
            case 4:
                Hessian2Input h2in = createHessian2Input(input);
                return h2in.readObject();
            case 2:
            case 3:
            	throw new IllegalArgumentException("由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
            default:
                throw new IllegalArgumentException(LogResources.getLog("invalidSerializeType",
                    new Object[] { protocol }));
        }
    }

    public HessianOutput createHessianOutput(OutputStream out) {
        HessianOutput hout = new HessianOutput(out);
        hout.setSerializerFactory(serializerFactory);
        return hout;
    }

    public HessianInput createHessianInput(InputStream in) {
        // 使用HessianInputFix
        HessianInput hin = new HessianInputFix(in);
        hin.setSerializerFactory(serializerFactory);
        return hin;
    }

    public Hessian2Output createHessian2Output(OutputStream out) {
        Hessian2Output h2out = new Hessian2Output(out);
        h2out.setSerializerFactory(serializerFactory);
        return h2out;
    }

    public Hessian2Input createHessian2Input(InputStream in) {
        Hessian2Input hin = new Hessian2Input(in);
        hin.setSerializerFactory(serializerFactory);
        return hin;
    }
}
