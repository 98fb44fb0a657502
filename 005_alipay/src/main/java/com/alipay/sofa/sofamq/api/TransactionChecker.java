package com.alipay.sofa.sofamq.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Transaction checker of a topic; the target topic and its payload type
 * have to be specified explicitly.
 * </p>
 * e.g.
 * <pre>
 * {@code
 *      @TransactionChecker(topic = "transaction-topic", payload = OrderInfo.class)
 *      public Action checker(final Message message) {
 *          return Action.CommitMessage;
 *      }
 * }
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransactionChecker {

    /**
     * Topic whose transactional half messages this method checks.
     */
    String topic();

    /**
     * Class the message payload is decoded into before the check.
     */
    Class<?> payload();
}
