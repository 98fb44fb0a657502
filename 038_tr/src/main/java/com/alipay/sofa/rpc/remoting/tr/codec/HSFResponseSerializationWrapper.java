/*
 * Registers HSFResponseSerialization under the HSFResponse class name, handing out a new
 * serializer on each getCustomSerialization call.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.remoting.serialize.CustomSerialization;

@Deprecated
public class HSFResponseSerializationWrapper implements TrSerializationWrapper {
    public String[] getCustomKeys() {
        return new String[] { HSFResponse.class.getName() };
    }

    public CustomSerialization getCustomSerialization() {
        return new HSFResponseSerialization();
    }
}
