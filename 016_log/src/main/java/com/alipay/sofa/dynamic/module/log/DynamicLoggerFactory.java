package com.alipay.sofa.dynamic.module.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named loggers of the dynamic module framework.
 */
public class DynamicLoggerFactory {

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
