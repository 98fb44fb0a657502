package com.alipay.sofa.rpc.remoting.tr.codec;

import com.taobao.remoting.serialize.CustomSerialization;

/**
 * A custom serialization of the TR protocol and the class names it serializes.
 */
public interface TrSerializationWrapper {

    String[] getCustomKeys();

    CustomSerialization getCustomSerialization();
}
