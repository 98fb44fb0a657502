/*
 * Extends SofaRpcSerialization so the bolt RPC protocol can also carry HSFRequest bodies next to
 * SofaRequest ones. On the write side, SofaRequest goes to the parent. An HSFRequest with
 * serializer code 1 is Hessian2-encoded as the request object followed by each argument, and the
 * tracer context then gets the request size and serialize time. On the read side, serializer-1
 * content is decoded with the thread context class loader switched to the loader registered for
 * the header's "service" entry. Arguments are then read one by one against classes resolved from
 * their signatures. init must run first, because it creates both serializer factories that these
 * methods use.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.rpc.RequestCommand;
import com.alipay.remoting.rpc.protocol.RpcProtocol;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class AlipaySofaRpcSerialization extends SofaRpcSerialization { // NOPMD

    /**
     * Both the plain and the generic factory get an AliEnumSerializerFactory added, so enums
     * encode the same way whichever one is chosen.
     */
    public void init() {
        serializerFactory = new HSFSerializerFactory();
        serializerFactory.addFactory(new AliEnumSerializerFactory());

        genericSerializerFactory = new GenericHSFSerializerFactory();
        genericSerializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    /**
     * Only an HSFRequest yields a name; any other object, a SofaRequest included, gives null.
     */
    protected String getTargetServiceName(Object request) {
        if (request instanceof HSFRequest) {
            HSFRequest requestBase = (HSFRequest) request;
            return requestBase.getTargetServiceUniqueName();
        } else {
            return null;
        }
    }

    @Override
    public <Request extends RequestCommand> boolean serializeContent(Request request,
                                                                     InvokeContext invokeContext)
                                                                         throws SerializationException {
        // Returning false tells the caller this command was not handled here.
        if (request instanceof RpcRequestCommand) {
            RpcRequestCommand req = (RpcRequestCommand) request;
            Object requestObject = req.getRequestObject();
            if (requestObject instanceof SofaRequest) {
                return super.serializeContent(request, invokeContext);
            } else if (requestObject instanceof HSFRequest) { // 兼容老SOFA

                // Only serializer code 1 is encoded here; any other code leaves the content unset
                // yet still returns true.
                if (req.getSerializer() == 1) {
                    try {
                        HSFRequest sofaRequest = (HSFRequest) requestObject;
                        ByteArrayOutputStream byteRsp = new ByteArrayOutputStream();
                        Hessian2Output output = new Hessian2Output(byteRsp);

                        // The parent's genericSerializeRequest decides from the invoke context
                        // which factory the output uses.
                        boolean isGenericSerialize = genericSerializeRequest(invokeContext);

                        if (isGenericSerialize) {
                            output.setSerializerFactory(genericSerializerFactory);
                        } else {
                            output.setSerializerFactory(serializerFactory);
                        }

                        // 请求
                        output.writeObject(req.getRequestObject());

                        // Arguments follow the request object in order, and the reader must
                        // consume them in the same order; null args means only the request object
                        // is written.
                        Object[] args = sofaRequest.getMethodArgs();
                        if (args != null) {
                            for (int i = 0; i < args.length; i++) {
                                output.writeObject(args[i]);
                            }
                        }

                        // Closing flushes Hessian2Output's buffer, so toByteArray on the next line
                        // sees every byte.
                        output.close();
                        // 放入到SOFA协议的Content字段中（不包括Meta数据）
                        request.setContent(byteRsp.toByteArray());
                        byteRsp.close();
                        return true;
                    } catch (IOException e) {
                        throw new SerializationException(e.getMessage(), e);
                    } finally {
                        // The finally block runs on success and on IOException alike, so timing
                        // and size are recorded even for failed encodes.
                        int cost = endSerializeRequest();
                        RpcLogContext ctx = (RpcLogContext) rpcTracer.getLogContext();
                        if (ctx != null) {
                            // Size is the fixed protocol header plus the class, content and header
                            // lengths.
                            ctx.setRequestSize(RpcProtocol.getRequestHeaderLength()
                                    + req.getClazzLength() + req.getContentLength()
                                    + req.getHeaderLength());
                            ctx.setClientSerializeSpan(cost);
                        }
                    }
                }
                // An HSFRequest with another serializer code also reports success without setting
                // content.
                return true;
            }
            // 其他请求对象不进行编码
            return true;
        }
        return false;
    }

    /**
     * Decodes only RpcRequestCommand content with serializer code 1 and returns false for
     * everything else.
     */
    public <Request extends RequestCommand> boolean deserializeContent(Request request)
                                                                                      throws DeserializationException {
        if (request instanceof RpcRequestCommand) {
            RpcRequestCommand req = (RpcRequestCommand) request;
            Object header = req.getRequestHeader();
            // A null header also fails this instanceof check, so it raises the same exception.
            if (!(header instanceof Map)) {
                throw new DeserializationException("Head of request is null or is not map");
            } else {
                if (req.getSerializer() == 1) {
                    try {
                        Map<String, String> header2 = (Map<String, String>) header;
                        ByteArrayInputStream input = new ByteArrayInputStream(req.getContent());
                        Hessian2Input hessianInput = new Hessian2Input(input);
                        hessianInput.setSerializerFactory(serializerFactory);

                        // The application class loader is looked up by the header's "service"
                        // value and used both to resolve argument types and as context loader
                        // during reading.
                        ClassLoader appClassLoader = SofaRuntimeAdapter
                            .getAppClassLoaderByService(header2.get("service"));
                        ClassLoader oldClassLoader = Thread.currentThread()
                            .getContextClassLoader();
                        // The inner finally puts the previous context loader back even when
                        // readObject throws.
                        try {
                            // 切换ClassLoader
                            Thread.currentThread().setContextClassLoader(appClassLoader);
                            // 读取请求对象
                            Object object = hessianInput.readObject();

                            //序列化出来的有可能是SofaRequest或者HSFRequest
                            if (object instanceof SofaRequest) {

                                // 按参数签名依次读取参数并回填到请求中
                                SofaRequest hsfRequest = (SofaRequest) object;
                                // The signature count fixes how many arguments are read after the
                                // request object; for example, signatures
                                // ["int","java.lang.String"] give two typed reads.
                                String[] sig = hsfRequest.getMethodArgSigs();
                                Class<?>[] classSig = new Class[sig.length];
                                // generateArgTypes fills classSig in place from the signature
                                // names, using the application loader.
                                super.generateArgTypes(sig, classSig, appClassLoader);
                                Object[] args = new Object[sig.length];
                                for (int i = 0; i < hsfRequest.getMethodArgSigs().length; i++) {
                                    args[i] = hessianInput.readObject(classSig[i]);
                                }
                                hsfRequest.setMethodArgs(args);
                            } else if (object instanceof HSFRequest) {
                                HSFRequest hsfRequest = (HSFRequest) object;
                                String[] sig = hsfRequest.getMethodArgSigs();
                                Class<?>[] classSig = new Class[sig.length];
                                super.generateArgTypes(sig, classSig, appClassLoader);
                                Object[] args = new Object[sig.length];
                                for (int i = 0; i < hsfRequest.getMethodArgSigs().length; i++) {
                                    args[i] = hessianInput.readObject(classSig[i]);
                                }
                                hsfRequest.setMethodArgs(args);
                            }

                            // The decoded object is stored even when it is neither type, in which
                            // case its arguments were never read.
                            req.setRequestObject(object);
                        } finally {
                            Thread.currentThread().setContextClassLoader(oldClassLoader);
                        }
                        // The streams are closed only on the success path; an IOException skips
                        // these lines.
                        input.close();
                        hessianInput.close();
                        return true;
                    } catch (IOException e) {
                        throw new DeserializationException(e.getMessage(), e);
                    }
                }
            }
        }
        return false;
    }
}
