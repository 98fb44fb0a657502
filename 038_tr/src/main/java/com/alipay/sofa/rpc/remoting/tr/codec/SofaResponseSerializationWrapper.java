package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.tr.reliable.ObjectSerialization;
import com.taobao.remoting.serialize.CustomSerialization;

/**
 * The TR serialization of SofaResponses: Hessian through the class loader of the response class.
 */
public class SofaResponseSerializationWrapper implements TrSerializationWrapper {
    public String[] getCustomKeys() {
        return new String[] { SofaResponse.class.getName() };
    }

    public CustomSerialization getCustomSerialization() {
        return new ObjectSerialization(SofaResponse.class.getClassLoader());
    }
}
