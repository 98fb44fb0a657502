package com.alipay.sofa.sofamq.spring;

import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.MessageConsumeContext;

/**
 * Hands a delivered message to an annotated consumer method; true when the method took it.
 */
public interface MessageProcessor {

    boolean process(GenericMessage message, MessageConsumeContext context);
}
