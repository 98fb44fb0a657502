/* Stand-in for the registry client's logger factory; hands on to slf4j. */
package com.alipay.sofa.registry.client.log;

import org.slf4j.Logger;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(String name) {
        return org.slf4j.LoggerFactory.getLogger(name);
    }
}
