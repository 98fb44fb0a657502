package com.alipay.sofa.sofamq.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sit on the Producer type field. e.g.
 *
 * <pre>
 * {@code
 *      @MessageProducer(
 *          group = "Group_A",
 *          topic = "topic_1",
 *          payload = Order.class,
 *          sendMsgTimeoutMills = 5000,
 *          firstTransactionCheckSecs = 60
 *      )
 *      private Producer trxProducer;
 * }
 * </pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageProducer {

    /**
     * GroupName
     *
     * @return GroupName
     */
    String group();

    /**
     * Default Topic
     *
     * @return Topic
     */
    String topic();

    /**
     * payload types of the message
     *
     * @return type of message payload
     */
    Class<?>[] payload();

    /**
     * milliseconds to send
     *
     * @return milliseconds
     */
    int sendMsgTimeoutMills() default 5000;

    /**
     * Seconds before the first check of a transaction, see {@linkplain Producer#prepare}
     *
     * @return seconds
     */
    int firstTransactionCheckSecs() default 60;

}
