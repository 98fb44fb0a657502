/*
 * Splits a comma-separated server string into TDBMServerConfig objects in order, setting each
 * one's index to its zero-based position, e.g. "h1:1,h2:2" gives indexes 0 and 1.
 */
package com.alipay.sofa.platform.cache.conf;

import java.util.LinkedList;

/**
 * EnvParameterParser
 */
public class EnvParameterParser {

    public static LinkedList<TDBMServerConfig> parse(String s) {

        LinkedList<TDBMServerConfig> serverList = new LinkedList<TDBMServerConfig>();

        // String.split drops trailing empty pieces, so a trailing comma adds no entry.
        String[] address = s.split(",");
        int index = 0;
        for (String server : address) {
            TDBMServerConfig conf = new TDBMServerConfig(server);
            conf.setIndex(index);
            index++;
            serverList.add(conf);
        }
        return serverList;
    }

}
