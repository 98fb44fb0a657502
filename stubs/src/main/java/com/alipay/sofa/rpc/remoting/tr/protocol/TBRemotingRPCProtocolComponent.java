/* Stand-in for the RPC core's TR protocol, the "DEFAULT" one among the RPC protocols: providers go on the TR
 * provider server; a call goes out through the invoke wrapper of its method's invoke type (sync unless the method
 * says otherwise), with the method's timeout (else the service's, else 3000 ms) and the serializer factory
 * of its kind (generic when the call has a generic context); a serialize type, when given, goes on the request
 * as its TB remoting code (Hessian 1, Java, Hessian 2). The TR serializations of the TR
 * protocol module are registered by class name with the TB remoting serialization (reliable calls use them). */
package com.alipay.sofa.rpc.remoting.tr.protocol;

import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.codec.TrSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.invoke.InvokeWrapper;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.taobao.remoting.serialize.SerializationUtil;

import java.util.Set;

@Singleton
public class TBRemotingRPCProtocolComponent implements RPCProtocolService {

    /** the TB remoting code of each serialize type, in the order of SerializeType */
    private static final byte[] TR_CODES = { 1, 4, 2 };

    @Inject
    private NIOProviderServer  providerServer;

    @Inject
    private Set<InvokeWrapper> invokeWrappers;

    @Inject
    void registerSerializations(Set<TrSerializationWrapper> serializationWrappers) {
        for (TrSerializationWrapper wrapper : serializationWrappers) {
            for (String key : wrapper.getCustomKeys()) {
                SerializationUtil.registerCustom(key, wrapper.getCustomSerialization());
            }
        }
    }

    @Override
    public String getType() {
        return "TR";
    }

    @Override
    public void registerProvider(ServiceMetadata metadata) throws SofaRpcException {
        providerServer.registerProvider(metadata);
    }

    @Override
    public void unregisterProvider(ServiceMetadata metadata) throws SofaRpcException {
        providerServer.unregisterProvider(metadata);
    }

    @Override
    public int getPublishPort(String appName) {
        return providerServer.getPort();
    }

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                         SerializeType serializeType, GenericContext genericContext)
                                                                                   throws SofaRpcException {
        MethodSpecial special = metadata.getMethodSpecial(request.getMethodName());
        String type = special != null && special.getType() != null ? special.getType()
            : InvokeType.SYNC.getCode();
        long timeout = metadata.getMethodClientTimeout(request.getMethodName());
        // a generic call (one with a generic context) is written and read without the classes
        SerializeFactoryType serializeFactoryType = genericContext != null ? SerializeFactoryType.ALL_GENERIC_SERIALIZER
            : SerializeFactoryType.ALL_SOFA_SERIALIZER;
        if (serializeType != null && request instanceof SofaRequest) {
            ((SofaRequest) request).setSerializeType(TR_CODES[serializeType.ordinal()]);
        }
        for (InvokeWrapper wrapper : invokeWrappers) {
            if (wrapper.getInvokeType().equalsIgnoreCase(type)) {
                return wrapper.getInvokeService().invoke(request, metadata, rpcUrl, serializeFactoryType,
                    (int) (timeout > 0 ? timeout : 3000));
            }
        }
        throw new SofaRpcException("no TR invoke service of type " + type);
    }

    @Override
    public boolean isNeedTarget(ServiceMetadata metadata, RequestBase request) {
        return true;
    }

    @Override
    public boolean validTarget(String targetURL) {
        return targetURL != null && targetURL.indexOf(':') > 0;
    }
}
