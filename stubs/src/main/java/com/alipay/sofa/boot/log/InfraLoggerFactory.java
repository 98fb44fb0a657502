/* Stand-in for the Spring Boot runtime's infrastructure logger factory: hands on to SLF4J. */
package com.alipay.sofa.boot.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfraLoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
