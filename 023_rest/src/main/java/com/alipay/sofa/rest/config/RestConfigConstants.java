package com.alipay.sofa.rest.config;

/**
 * @Description: config constants for sofa4j rest
 */
public class RestConfigConstants {
    /**
     * config property for tuning max server threads
     */
    public static final String REST_WORKER_MAX_SIZE_KEY              = "rest_worker_max_pool_size";
    /**
     * for tuning min server threads
     */
    public static final String REST_WORKER_MIN_SIZE_KEY              = "rest_worker_min_pool_size";

    /**
     * Config property for the worker pool queue capacity.
     */
    public static final String REST_WORKER_QUEUE_SIZE_KEY            = "rest_worker_queue_size";
    /**
     * for tuning server request initial line length
     */
    public static final String REST_MAX_INITIAL_LINE_LENGTH          = "rest_max_initial_line_length";
    /**
     * for tuning server request parsing size
     */
    public static final String REST_MAX_HEADER_SIZE                  = "rest_max_header_size";
    /**
     * for tuning server request parsing size
     */
    public static final String REST_MAX_CHUNK_SIZE                   = "rest_max_chunk_size";

    /**
     * Config property for whether the worker pool threads are started up front.
     */
    public static final String REST_WORKER_POOL_PRE_START_KEY        = "rest_worker_pool_pre_start";

    /**
     * default min server threads
     */
    public static final int    REST_WORKER_MIN_SIZE                  = 100;
    /**
     * default max server threads
     */
    public static final int    REST_WORKER_MAX_SIZE                  = 200;

    /**
     * Default worker queue capacity used when REST_WORKER_QUEUE_SIZE_KEY is not set.
     */
    public static final int    REST_WORKER_QUEUE_SIZE                = 500;

    /**
     * Keep-alive value for idle worker threads.
     */
    public static final long   DEFAULT_THREAD_ALIVE_TIME             = 150;

    /**
     * Default for REST_MAX_INITIAL_LINE_LENGTH.
     */
    public static final int    DEFAULT_REST_MAX_INITIAL_LINE_LENGTH  = 4096;

    /**
     * Default for REST_MAX_HEADER_SIZE.
     */
    public static final int    DEFAULT_REST_MAX_HEADER_SIZE          = 8192;

    /**
     * Default for REST_MAX_CHUNK_SIZE.
     */
    public static final int    DEFAULT_REST_MAX_CHUNK_SIZE           = 8192;

}
