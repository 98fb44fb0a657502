/* Stand-in for the registry client's server address. */
package com.alipay.sofa.registry.client.remoting;

import java.util.Properties;

public interface ServerNode {

    String getUrl();

    String getHost();

    int getPort();

    Properties getProperties();
}
