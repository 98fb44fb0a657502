/* Stand-in for the embedded (Spring Boot) middleware configuration: the application's
   application.properties from the class path, overridden by system properties, plus the host
   name. */
package com.alipay.boot.sofarpc.configuration;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

public class Slite2Configuration {

    public static final Properties properties = new Properties();

    private static volatile boolean inited;

    public static synchronized void embededInit() {
        if (inited) {
            return;
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = Slite2Configuration.class.getClassLoader();
        }
        try (InputStream in = classLoader.getResourceAsStream("application.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read application.properties", e);
        }
        properties.putAll(System.getProperties());
        if (!properties.containsKey("sys_host_name")) {
            try {
                properties.setProperty("sys_host_name", InetAddress.getLocalHost().getHostName());
            } catch (Exception e) {
                // host name stays unset
            }
        }
        inited = true;
    }
}
