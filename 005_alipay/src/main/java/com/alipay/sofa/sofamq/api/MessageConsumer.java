package com.alipay.sofa.sofamq.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * The field label, support {@link Consumer}, see {@linkplain GenericMessageListener }
 * </p>
 * e.g.
 * <pre>
 * {@code
 *      @MessageConsumer(
 *          group = "Group_A",
 *          topic = "topic",
 *          filter = "yourFilter",
 *          filterType = MessageConsumer.TAG_FILTER,
 *          payload = TradeMsg.class
 *      )
 *      private Consumer consumer;
 * }
 * </pre>
 *
 * You could then use the consumer:
 * <pre>
 * {@code
 *       consumer.subscribe(TestSyncService.class.getField("consumer").getAnnotation(MessageConsumer.class).topic(), "*", new GenericMessageListener<TradeMsg>() {
 *           @Override
 *           public Action consume(GenericMessage<TradeMsg> message, ConsumeContext consumeContext) {
 *               System.out.println("pay load: " + message.getPayload().getTradeType() + ", oms header: " + message.getProperties().getProperty("key1"));
 *               latch.countDown();
 *               return Action.CommitMessage;
 *           }
 *       });
 * }
 * </pre>
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageConsumer {

    // Accepted values for filterType().
    String TAG_FILTER = "TAG";
    String SQL_FILTER = "SQL92";

    // Accepted values for messageModel().
    String CLUSTERING_MODEL = "CLUSTERING";

    String BROADCASTING_MODEL = "BROADCASTING";

    // Accepted values for ldcSubMode().
    String DEFAULT_SUB = "DEFAULT";
    String LOCAL_SUB = "LOCAL";
    String RZONE_SUB = "RZONE";
    String GZONE_SUB = "GZONE";
    String CZONE_SUB = "CZONE";

    /**
     * Consumer group.
     *
     * @return group
     */
    String group();

    // Empty by default, so the topic is then given at subscribe time.
    String topic() default "";

    // "*" subscribes to every tag of the topic.
    String filter() default "*";

    /**
     * SQL filter or TAG filter
     *
     * @return filter type string
     */
    String filterType() default TAG_FILTER;

    /**
     * Entity classes of the payload of the subscribed topic, empty by default.
     *
     * @return the payload class array
     */
    Class<?>[] payload() default {};

    String messageModel() default CLUSTERING_MODEL;

    String ldcSubMode() default DEFAULT_SUB;

    // Size of the consume thread pool.
    int consumeThreadNumber() default 20;

    /**
     * milliseconds
     *
     * @return suspend time in milliseconds
     */
    long suspendTimeMills() default 1000;

    // Redelivery attempts before a message stops being retried.
    int maxRetryTimes() default 16;

    int consumeTimeoutMinutes() default 15;

    // Count limit on messages cached locally; the next attribute caps their total size in MiB.
    int maxCachedMessageAmount() default 5000;

    int maxCachedMessageSizeInMiB() default 500;

    boolean enableOrderlyConsumeAccelerator() default false;

    boolean elastic() default false;

    boolean orderly() default false;

    String siteMessageEnv() default "CURRENT";
}
