/*
 * Collects the string keys and default values shared across the REST module: logging setup, client
 * and reference-proxy property keys, the default port, security and class-loader keys, and metric
 * tag and metric names. As interface fields they are implicitly public static final. The two
 * logging values read from system properties are fixed once, when the interface is initialized, so
 * LOGGING_ROOT_DEFAULT is null whenever logger.rootpath is unset at that moment.
 */
package com.alipay.sofa.rest.common;

public interface RestConstants {

    /**
     * RESTful 配置目录
     */
    String      CONFIG_DIR                                          = "config";

    /**
     * 日志配置
     */
    String      LOGGING_ROOT_DEFAULT                                = System.getProperty("logger.rootpath");
    String      LOGGING_DIR                                         = "rest";
    /**
     * Falls back to UTF-8 only when the file.encoding system property is absent, so a JVM that
     * sets it keeps its own encoding here.
     */
    String      LOGGING_ENCODING                                    = System.getProperty(
                                                                        "file.encoding",
                                                                        "UTF-8");
    String      LOGGING_ENCODING_KEY                                = "encoding";
    //日志类型
    String      LOGGING_LEVEL                                       = "info";
    String      LOGGING_LEVEL_KEY                                   = "restLogLevel";
    //本地开发
    String      LOCAL_DEV_LOG4J_PATH                                = "config/sofa-log4j.properties";
    //XML 配置文件
    String      LOG4J_XML_CONFIGRATION_NAME                         = "rest-log4j.xml";
    //属性配置文件
    String      LOG4J_PROPERTIES_CONFIGRATION_NAME                  = "rest-log4j.properties";

    /**
     * These keys share the rest.client prefix and differ only in their suffix, so each new key
     * must stay distinct from the others.
     */
    String      CLIENT_EXECUTOR_PROP_KEY                            = "rest.client.executor";
    String      CLIENT_HTTPCLIENT_PROP_KEY                          = "rest.client.httpclient";
    String      REFERENCE_PROXY_PROP_KEY                            = "rest.client.ref.proxy";
    String      REFERENCE_PROXY_METHOD_INTERCEPTOR_PROP_KEY         = "rest.client.ref.proxy.mtdInterceptor";

    int         DEFAULT_PORT                                        = 8341;

    String      VIP_URL                                             = "vip";

    /**
     * 是否开启安全验证
     */
    String      SECURITY_ENABLED                                    = "rest.securityEnabled";

    /**
     * App的ClassLoader
     */
    String      APP_CLASSLOADER                                     = "rest.app.classLoader";

    String      REST_PORTS                                          = "rest.ports";

    String      METRIC_SERVICE_TAG_NAME                             = "service";
    String      METRIC_METHOD_TAG_NAME                              = "method";
    String      METRIC_COUNT_NAME                                   = "count";
    String      METRIC_TIME_NAME                                    = "time";
    String      METRIC_SUCCESS_NAME                                 = "success";

    /**
     * Metric names for provider-side and consumer-side statistics, kept separate from the service
     * and method tag names above.
     */
    String      METRIC_REST_SERVICE_PROVIDER_STATS                  = "rest.service.provider.stats";
    String      METRIC_REST_SERVICE_CONSUMER_STATS                  = "rest.service.consumer.stats";
    String      METRIC_OUTPUT_BYTES_NAME                            = "out.bytes";
    String      METRIC_INPUT_BYTES_NAME                             = "in.bytes";
}
