package com.alipay.sofa.sofamq.client.codec;

import io.openmessaging.api.Message;

/**
 * Turns a received message's body into the value a listener asked for.
 */
public interface MessageDecoder<T> {

    T decode(Message message);
}
