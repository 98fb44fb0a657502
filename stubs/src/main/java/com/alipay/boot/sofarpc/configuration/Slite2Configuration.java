/* Stand-in for the embedded (Spring Boot) middleware configuration: the application's
   application.properties from the class path, overridden by system properties, plus the host
   name. */
package com.alipay.boot.sofarpc.configuration;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Slite2Configuration {

    public static final EmbeddedProperties properties = new EmbeddedProperties();

    private static volatile boolean inited;

    public static synchronized void embededInit() {
        if (inited) {
            return;
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = Slite2Configuration.class.getClassLoader();
        }
        Properties loaded = new Properties();
        try (InputStream in = classLoader.getResourceAsStream("application.properties")) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read application.properties", e);
        }
        loaded.putAll(System.getProperties());
        for (String key : loaded.stringPropertyNames()) {
            properties.put(key, loaded.getProperty(key));
        }
        if (!properties.containsKey("sys_host_name")) {
            try {
                properties.put("sys_host_name", InetAddress.getLocalHost().getHostName());
            } catch (Exception e) {
                // host name stays unset
            }
        }
        inited = true;
    }

    /**
     * The settings as strings, read like java.util.Properties.
     */
    public static class EmbeddedProperties extends ConcurrentHashMap<String, String> {

        public String getProperty(String key) {
            return get(key);
        }
    }
}
