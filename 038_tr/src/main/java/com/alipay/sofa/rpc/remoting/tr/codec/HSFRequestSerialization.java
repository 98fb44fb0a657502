/*
 * Encodes and decodes HSFRequest objects for TR custom serialization. Protocol codes 1 and 4
 * select Hessian 1 and Hessian 2. The request object is written first and then each argument.
 * Reading resolves each argument signature to a class before reading the arguments in order:
 * primitives first, then java./javax./sun. names, then the target service's application class
 * loader. On write, any other protocol code uses SerializationUtil's default serialization; on
 * read, codes 2 and 3 are refused and any other code is rejected with log code 02404. After a
 * write, request size and elapsed time go to the tracer context when one exists.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@Deprecated
public class HSFRequestSerialization implements CustomSerialization<HSFRequest> {
    /**
     * logger
     */
    private static final Log           LOGGER       = LogFactory
                                                        .getLog(HSFRequestSerialization.class);

    /**
     * rpc Tracer
     */
    private static final RpcTracer     rpcTracer    = TracerFactory.getRpcTracer();

    /**
     * 序列化实例
     */
    private HSFSerializerFactory       serializerFactory;

    /**
     * 泛化实例工厂
     */
    private SerializerFactory          genericSerializerFactory;

    /**
     * Constructor
     */
    public HSFRequestSerialization() {
        // Each instance builds its own factories, and both get the Ali enum factory so enums
        // encode identically in generic and plain mode.
        this.serializerFactory = new HSFSerializerFactory();

        this.serializerFactory.addFactory(new AliEnumSerializerFactory());

        genericSerializerFactory = new GenericHSFSerializerFactory();
        genericSerializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    @Override
    public byte[] serialize(byte protocol, HSFRequest hsfRequest) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // Start time for the client serialize span that is recorded at the end.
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

            // The choice below replaces the factory set in either branch above, so the invoke
            // context has the final say.
            boolean isGenericSerialize = isGenericSerialize();

            if (isGenericSerialize) {
                hessianOutput.setSerializerFactory(genericSerializerFactory);
            } else {
                hessianOutput.setSerializerFactory(serializerFactory);
            }

            Object[] args = hsfRequest.getMethodArgs();
            // The request object goes first and its arguments follow it separately, matching the
            // order deserialize reads them.
            hessianOutput.writeObject(hsfRequest);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    hessianOutput.writeObject(args[i]);
                }
            }
            // Flushing pushes buffered Hessian output into byteBuffer before its bytes are taken.
            hessianOutput.flush();
        } else {
            // Each piece is serialized on its own and the byte arrays are concatenated; with null
            // args only the request's bytes are written.
            CustomSerialization<Object> serialize = (CustomSerialization<Object>) SerializationUtil
                .getDefaultSerialization();
            byteBuffer.write(serialize.serialize(protocol, hsfRequest));

            Object[] args = hsfRequest.getMethodArgs();
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    byteBuffer.write(serialize.serialize(protocol, args[i]));
                }
            }
        }

        RpcLogContext ctx = (RpcLogContext) rpcTracer.getLogContext();
        if (ctx != null) {
            // The recorded size is the whole encoded buffer, request plus arguments.
            ctx.setRequestSize(byteBuffer.size());
            ctx.setClientSerializeSpan((int) (System.currentTimeMillis() - startTime));
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public HSFRequest deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
        if (1 == protocol || 4 == protocol) {
            // Reading starts at idx and runs to the end of the array; for example, 100 bytes with
            // idx 12 give a 88-byte stream.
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

            // 请求对象
            HSFRequest request = (HSFRequest) hessianInput.readObject();

            // args and classSig share the signature length, so each argument index lines up with
            // its resolved class.
            String[] sig = request.getMethodArgSigs();
            Object[] args = new Object[sig.length];
            Class<?>[] classSig = new Class[sig.length];

            String serviceUniqueName = request.getTargetServiceUniqueName();

            // This loader is used for application types and as context loader while the arguments
            // are read.
            ClassLoader appClassLoader = SofaRuntimeAdapter
                .getAppClassLoaderByService(serviceUniqueName);

            for (int x = 0; x < sig.length; x++) {
                // Resolution order: primitive keyword, then JDK-prefixed name, then the
                // application loader; the first non-null result wins.
                Class<?> signature = getPrimitiveType(sig[x]);
                if (signature != null) {
                    classSig[x] = signature;
                } else {
                    try {
                        // A JDK-prefixed name that cannot be loaded is not fatal here; it falls
                        // through to the application loader.
                        signature = getJdkType(sig[x]);
                    } catch (ClassNotFoundException e) {
                        signature = null;
                    }
                    if (signature != null) {
                        classSig[x] = signature;
                    } else {
                        try {
                            // The class is initialized on load, because the second argument is
                            // true.
                            classSig[x] = Class.forName(sig[x], true, appClassLoader);
                        } catch (ClassNotFoundException e) {
                            // A missing class is logged and rethrown as an IOException carrying
                            // log code 02415 with the signature name.
                            LOGGER.e(null, e, "02415", new Object[] { sig[x] });
                            throw new IOException(LogCodes.getLog("02415",
                                new Object[] { sig[x] }));
                        }
                    }
                    if (classSig[x] == null) {
                        throw new IOException(LogCodes.getLog("02415",
                            new Object[] { sig[x] }));
                    }
                }
            }

            // The context loader is swapped only around argument reading, since class resolution
            // above already passed the loader explicitly.
            ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // 切换ClassLoader
                Thread.currentThread().setContextClassLoader(appClassLoader);
                // Each argument is read with its expected class so Hessian can convert the value
                // to that type.
                for (int i = 0; i < request.getMethodArgSigs().length; i++) {
                    args[i] = hessianInput.readObject(classSig[i]);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }

            request.setMethodArgs(args);
            return request;
        } else if (2 == protocol || 3 == protocol) {
            throw new IllegalArgumentException(
                "由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
        } else {
            // Any other unknown code is rejected with log code 02404 naming the code.
            throw new IllegalArgumentException(LogCodes.getLog("02404",
                new Object[] { protocol }));
        }
    }

    /**
     * generate primitive class, eg: byte.class
     */
    private Class<?> getPrimitiveType(String name) {
        // A null name, or any name other than the nine primitive keywords such as "Integer", gives
        // null.
        if (null != name) {
            if (name.equals("byte")) {
                return byte.class;
            } else if (name.equals("short")) {
                return short.class;
            } else if (name.equals("int")) {
                return int.class;
            } else if (name.equals("long")) {
                return long.class;
            } else if (name.equals("char")) {
                return char.class;
            } else if (name.equals("float")) {
                return float.class;
            } else if (name.equals("double")) {
                return double.class;
            } else if (name.equals("boolean")) {
                return boolean.class;
            } else if (name.equals("void")) {
                return void.class;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Only the prefix is checked; a matching name loads through Class.forName with this class's
     * loader, and anything else, such as "com.x.Foo", gives null.
     */
    private Class<?> getJdkType(String name) throws ClassNotFoundException {
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")) {
            return Class.forName(name);
        } else {
            return null;
        }

    }

    /**
     * 是否需要进行泛化序列化。
     */
    private boolean isGenericSerialize() {
        // The invoke context comes from InvokeContextUtil rather than a parameter; without one,
        // plain serialization is used.
        InvokeContext invokeContext = InvokeContextUtil.getInvokeContext();
        if (invokeContext == null) {
            // 没有调用上下文时默认为非泛化序列化。
            return false;
        }

        Object serializeType = invokeContext.get("SerializeFactoryType");
        if (serializeType == null) {
            return false;
        }

        // The stored value must be an Integer; unboxing makes this a value comparison with the
        // enum's code.
        if ((Integer) serializeType != SerializeFactoryType.ALL_SOFA_SERIALIZER.getCode()) {
            // 只要非全SOFA序列化调用，都需要进行泛化序列化。
            return true;
        }
        return false;
    }
}
