/*
 * Serializes request objects with Hessian. Protocol 1 uses Hessian and protocol 4 uses Hessian2,
 * both through a class-loader-bound serializer factory extended with enum handling. serialize
 * hands any other protocol to SerializationUtil's default serialization. deserialize accepts only
 * 1 and 4 and rejects every other code with IllegalArgumentException, giving 2 and 3 their own
 * message.
 */
package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 
 * HSF请求对象序列化类
 *
 */
public class SerializeRequestSerialization implements CustomSerialization<Serializable> {
    /**
     * One factory is shared by every read and write of this instance, and it resolves classes
     * through the constructor's class loader.
     */
    private HessianSerializerFactory serializerFactory;

    public SerializeRequestSerialization(ClassLoader classloader) {
        serializerFactory = new HessianSerializerFactory(classloader);
        // Adds enum handling on top of the class-loader-bound factory.
        serializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    /**
     * @see CustomSerialization#serialize(byte, Object)
     */
    @Override
    public byte[] serialize(byte serializer, Serializable obj) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // For other protocols, the default serializer's bytes are returned as produced, passed
        // through the buffer.
        if ((serializer != 1 && serializer != 4)) {

            // 无法处理，交给内部自理
            @SuppressWarnings("unchecked")
            CustomSerialization<Object> serialize = SerializationUtil.getDefaultSerialization();

            byteBuffer.write(serialize.serialize(serializer, obj));
            return byteBuffer.toByteArray();
        }

        AbstractHessianOutput hessianOutput = null;

        // Exactly one of these two branches runs, because the protocol is 1 or 4 by this point.
        if (1 == serializer) {
            hessianOutput = new HessianOutput(byteBuffer);
            hessianOutput.setSerializerFactory(serializerFactory);
        }

        if (4 == serializer) {
            hessianOutput = new Hessian2Output(byteBuffer);
            hessianOutput.setSerializerFactory(serializerFactory);
        }

        hessianOutput.writeObject(obj);
        // The flush pushes buffered Hessian output into byteBuffer before its bytes are taken.
        hessianOutput.flush();
        return byteBuffer.toByteArray();
    }

    /**
     * @see CustomSerialization#deserialize(byte, byte[], int)
     */
    @Override
    public Serializable deserialize(byte deSerializer, byte[] bytes, int offset) throws IOException {

        // 只支持Hessian协议, 其余协议直接拒绝
        if ((deSerializer != 1 && deSerializer != 4)) {
            if (deSerializer == 2 || deSerializer == 3) {
                throw new IllegalArgumentException("由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
            } else {
                throw new IllegalArgumentException("不可识别的序列化协议: " + deSerializer);
            }
        }
        // Decoding reads from offset to the end of the array; for example, 10 bytes at offset 2
        // leave 8 to decode.
        ByteArrayInputStream input = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
        AbstractHessianInput hessianInput = null;

        if (1 == deSerializer) {
            // Protocol 1 reads through HessianInputFix rather than a plain HessianInput.
            hessianInput = new HessianInputFix(input);
            hessianInput.setSerializerFactory(serializerFactory);
        }

        if (4 == deSerializer) {
            hessianInput = new Hessian2Input(input);
            hessianInput.setSerializerFactory(serializerFactory);
        }

        // The cast throws ClassCastException if the decoded object is not Serializable.
        return (Serializable) hessianInput.readObject();
    }

}
