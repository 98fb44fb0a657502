/*
 * Encodes and decodes HSFResponse objects for TR custom serialization. Protocol codes 1 and 4 use
 * Hessian 1 and Hessian 2. On write, other codes go through the default serialization; on read,
 * codes 2 and 3 are refused and other codes rejected with log code 02405. When the invoke context
 * asks for all-generic serialization, reading decodes a GenericObject and copies its errorMsg and
 * appResponse fields into a new HSFResponse. Writing records only the server serialize time.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.hessian.generic.model.GenericObject;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.log.LogCodes;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@Deprecated
public class HSFResponseSerialization implements CustomSerialization<HSFResponse> {
    /**
     * rpc Tracer
     */
    private static final RpcTracer rpcTracer              = TracerFactory.getRpcTracer();

    /**
     * 序列化实例
     */
    private HSFSerializerFactory   serializerFactory;

    /**
     * 泛化实例工厂
     */
    private SerializerFactory      genericSerializerFactory;

    /**
     * Constructor
     */
    public HSFResponseSerialization() {
        // Both factories get the Ali enum factory, although serialize only ever uses the plain
        // one.
        this.serializerFactory = new HSFSerializerFactory();

        this.serializerFactory.addFactory(new AliEnumSerializerFactory());

        genericSerializerFactory = new GenericHSFSerializerFactory();
        genericSerializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    @Override
    public byte[] serialize(byte protocol, HSFResponse response) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        long startTime = System.currentTimeMillis();

        if (1 == protocol || 4 == protocol) {
            AbstractHessianOutput hessianOutput = null;
            if (1 == protocol) {
                hessianOutput = new HessianOutput(byteBuffer);
                hessianOutput.setSerializerFactory(serializerFactory);
            }
            if (4 == protocol) {
                hessianOutput = new Hessian2Output(byteBuffer);

                hessianOutput.setSerializerFactory(serializerFactory);
            }
            // The response goes out as a single object with the plain factory; the generic factory
            // is never chosen on write.
            hessianOutput.writeObject(response);
            hessianOutput.flush();
        } else {
            CustomSerialization<Object> serialize = (CustomSerialization<Object>) SerializationUtil
                .getDefaultSerialization();
            byteBuffer.write(serialize.serialize(protocol, response));
        }

        RpcLogContext ctx = (RpcLogContext) rpcTracer.getLogContext();
        if (ctx != null) {
            // Only the server serialize time is recorded here, not the response size.
            ctx.setServerSerializeSpan((int) (System.currentTimeMillis() - startTime));
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public HSFResponse deserialize(byte protocol, byte[] bytes, int idx) throws IOException {

        if (1 == protocol || 4 == protocol) {
            // The stream covers the bytes from idx to the end of the array.
            ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, bytes.length - idx);
            AbstractHessianInput hessianInput = null;

            if (1 == protocol) {
                hessianInput = new HessianInputFix(input);
                hessianInput.setSerializerFactory(serializerFactory);
            }
            if (4 == protocol) {
                hessianInput = new Hessian2Input(input);
                hessianInput.setSerializerFactory(serializerFactory);
            }

            boolean isGenericSerialize = isGenericSerialize();

            Object response;
            // In generic mode the payload must decode to a GenericObject; errorMsg must be a
            // String or the cast fails.
            if (isGenericSerialize) {
                hessianInput.setSerializerFactory(genericSerializerFactory);
                GenericObject genericObject = (GenericObject) hessianInput.readObject();
                HSFResponse hsfResponse = new HSFResponse();
                hsfResponse.setErrorMsg((String) genericObject.getField("errorMsg"));
                hsfResponse.setAppResponse(genericObject.getField("appResponse"));
                response = hsfResponse;
            } else {
                hessianInput.setSerializerFactory(serializerFactory);
                response = hessianInput.readObject();
            }
            return (HSFResponse) response;
        } else if (2 == protocol || 3 == protocol) {
            throw new IllegalArgumentException(
                "由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
        } else {
            throw new IllegalArgumentException(LogCodes.getLog("02405",
                new Object[] { protocol }));
        }
    }

    /**
     * 是否需要进行泛化序列化。
     */
    private boolean isGenericSerialize() {
        // Generic decoding applies only for ALL_GENERIC_SERIALIZER, which is narrower than the
        // request side's rule of anything except ALL_SOFA_SERIALIZER.
        InvokeContext invokeContext = InvokeContextUtil.getInvokeContext();
        if (invokeContext == null) {
            return false;
        }

        Object serializeType = invokeContext.get("SerializeFactoryType");
        if (serializeType == null) {
            return false;
        }

        if ((Integer) serializeType == SerializeFactoryType.ALL_GENERIC_SERIALIZER.getCode()) {
            return true;
        }
        return false;
    }
}
