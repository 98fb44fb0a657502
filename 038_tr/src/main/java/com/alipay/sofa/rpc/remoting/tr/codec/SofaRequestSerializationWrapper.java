package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.remoting.tr.reliable.ObjectSerialization;
import com.taobao.remoting.serialize.CustomSerialization;

/**
 * The TR serialization of SofaRequests: Hessian through the class loader of the request class.
 */
public class SofaRequestSerializationWrapper implements TrSerializationWrapper {
    public String[] getCustomKeys() {
        return new String[] { SofaRequest.class.getName() };
    }

    public CustomSerialization getCustomSerialization() {
        return new ObjectSerialization(SofaRequest.class.getClassLoader());
    }
}
