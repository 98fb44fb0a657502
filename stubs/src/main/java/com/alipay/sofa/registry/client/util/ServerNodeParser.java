/* Stand-in for the registry client's server address parser: host:port[?key=value&...]. */
package com.alipay.sofa.registry.client.util;

import com.alipay.sofa.registry.client.provider.DefaultServerNode;
import com.alipay.sofa.registry.client.remoting.ServerNode;

import java.util.Properties;

public class ServerNodeParser {

    public static ServerNode parse(String url) {
        String value = url.trim();
        Properties properties = new Properties();
        int query = value.indexOf('?');
        String address = query >= 0 ? value.substring(0, query) : value;
        if (query >= 0) {
            for (String pair : value.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("Invalid server address: " + url);
        }
        return new DefaultServerNode(address, address.substring(0, colon), Integer.parseInt(address
            .substring(colon + 1)), properties);
    }
}
