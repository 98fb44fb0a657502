package com.alipay.sofa.rest.spring.config.resolve;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.w3c.dom.Element;

/**
 * Attributes of the rest-client tag: connections, connect-timeout, socket-timeout,
 * thread-pool-size, retries.
 */
public class RestClientDefinitionParser {

    public static void doRealParse(Element element, BeanDefinitionBuilder builder) {
        RestServerDefinitionParser.addProperty(element, builder, "connections", "connections");
        RestServerDefinitionParser.addProperty(element, builder, "connect-timeout", "connectTimeout");
        RestServerDefinitionParser.addProperty(element, builder, "socket-timeout", "socketTimeout");
        RestServerDefinitionParser.addProperty(element, builder, "thread-pool-size", "threadPoolSize");
        RestServerDefinitionParser.addProperty(element, builder, "retries", "retryCount");
    }
}
