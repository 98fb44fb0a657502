/*
 * Registers HSFRequestSerialization for the HSFRequest and SofaHSFRequest class names, creating a
 * new serializer, with its own factories, on every getCustomSerialization call.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.remoting.serialize.CustomSerialization;

@Deprecated
public class HSFRequestSerializationWrapper implements TrSerializationWrapper {
    public String[] getCustomKeys() {
        return new String[] { HSFRequest.class.getName(), SofaHSFRequest.class.getName() };
    }

    public CustomSerialization getCustomSerialization() {
        return new HSFRequestSerialization();
    }
}
