package com.alipay.sofa.rest.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST 日志工厂：日志名都在 {@link RestLogSpaceConstants#REST_LOG_SPACE} 之下，级别由
 * logging.level.com.alipay.sofa.rest 控制
 */
public class RestLoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
