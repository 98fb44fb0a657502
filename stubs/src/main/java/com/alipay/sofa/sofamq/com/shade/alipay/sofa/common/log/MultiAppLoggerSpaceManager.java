/* Stand-in for the per-application logging spaces: a space is a prefix of logger names with its own settings; loggers are
 * handed on to slf4j. */
package com.alipay.sofa.sofamq.com.shade.alipay.sofa.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiAppLoggerSpaceManager {

    private static final Map<String, Map<String, String>> SPACES = new ConcurrentHashMap<String, Map<String, String>>();

    public static void init(String space, Map<String, String> properties) {
        SPACES.put(space, properties == null ? new ConcurrentHashMap<String, String>() : properties);
    }

    public static Logger getLoggerBySpace(String name, String space) {
        if (!SPACES.containsKey(space)) {
            init(space, null);
        }
        return LoggerFactory.getLogger(space + "." + name);
    }
}
