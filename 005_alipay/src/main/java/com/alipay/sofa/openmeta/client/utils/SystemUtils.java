package com.alipay.sofa.openmeta.client.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about the host, read from its server.conf (path from the system property "server.conf", default
 * /home/admin/server.conf).
 */
public class SystemUtils {

    public static String getLocalDomainName() {
        String path = System.getProperty("server.conf", "/home/admin/server.conf");
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty("domainname");
    }
}
