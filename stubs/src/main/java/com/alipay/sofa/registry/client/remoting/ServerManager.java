/* Stand-in for the registry client's source of registry server addresses. */
package com.alipay.sofa.registry.client.remoting;

import java.util.List;

public interface ServerManager {

    List<ServerNode> getServerList();

    /** one server at random, or null when none is known */
    ServerNode random();
}
