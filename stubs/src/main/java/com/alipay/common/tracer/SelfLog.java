/* Stand-in for the tracer's own log: hands on to the SLF4J logger "SelfLog". */
package com.alipay.common.tracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("SelfLog");

    public static void info(String log) {
        LOGGER.info(log);
    }

    public static void error(String log) {
        LOGGER.error(log);
    }
}
