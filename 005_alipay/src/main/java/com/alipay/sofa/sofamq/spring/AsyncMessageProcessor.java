package com.alipay.sofa.sofamq.spring;

import io.openmessaging.api.AsyncConsumeContext;
import io.openmessaging.api.GenericMessage;

/**
 * Hands a delivered message to an annotated asynchronous consumer method, which commits the context itself.
 */
public interface AsyncMessageProcessor<T> {

    void process(GenericMessage<T> message, AsyncConsumeContext context);
}
