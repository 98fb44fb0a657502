package com.alipay.sofa.sofamq.spring;

import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.transaction.TransactionStatus;

/**
 * Hands a half message that the broker checks back to an annotated transaction checker method.
 */
public interface TransactionCheckProcessor<T> {

    TransactionStatus check(GenericMessage<T> message);
}
