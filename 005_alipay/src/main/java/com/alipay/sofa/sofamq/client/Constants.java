package com.alipay.sofa.sofamq.client;

public class Constants {

    /**
     * When a received message carries this user property, the consumer uses its value as the
     * message id instead of the broker id.
     */
    public final static String TRANSACTION_ID = "__transactionId__";

    /** Consume status: consumed successfully. */
    public static final String CONSUME_SUCCESS = "00";

    /** Consume status: reconsume later. */
    public static final String CONSUME_RECONSUME_LATER = "01";

    /** Consume message asynchronously */
    public static final String CONSUME_ASYNC = "02";

}
