/*
 * Copies the topic, body and both property sets from a received message, then decodes the value
 * lazily with the given decoder, at most once on success.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.codec.MessageDecoder;

import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.Message;

/**
 * A received message whose value is decoded from its body on first use.
 */
public class GenericMessageImpl<T> extends GenericMessage<T> {

    private static final long             serialVersionUID = 1L;

    private final transient MessageDecoder<T> decoder;

    private transient T                   value;

    private transient boolean             decoded;

    public GenericMessageImpl(Message message, MessageDecoder<T> decoder) {
        this.decoder = decoder;
        setTopic(message.getTopic());
        setBody(message.getBody());
        setSystemProperties(message.getSystemProperties());
        setUserProperties(message.getUserProperties());
    }

    @Override
    public synchronized T getValue() {
        // The flag, not a null check, marks the work as done, so a null result is cached too. If
        // decode throws, the flag stays false and the next call tries again.
        if (!decoded) {
            value = decoder.decode(this);
            decoded = true;
        }
        return value;
    }
}
