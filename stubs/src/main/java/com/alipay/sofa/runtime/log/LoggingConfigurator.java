/* Stand-in for the runtime core's logging set-up: an application's logging keys become system properties for log4j. */
package com.alipay.sofa.runtime.log;

import java.util.Map;

public class LoggingConfigurator {
    public void configure(Map<String, String> config, ClassLoader appClassLoader) {
        for (Map.Entry<String, String> entry : config.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null
                && (entry.getKey().startsWith("logging.") || entry.getKey().equals("loggingRoot"))
                && System.getProperty(entry.getKey()) == null) {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}
