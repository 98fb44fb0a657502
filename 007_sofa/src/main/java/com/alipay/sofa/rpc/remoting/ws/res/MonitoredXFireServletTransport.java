package com.alipay.sofa.rpc.remoting.ws.res;

import org.codehaus.xfire.transport.Channel;
import org.codehaus.xfire.transport.DefaultEndpoint;
import org.codehaus.xfire.transport.http.SoapHttpTransport;

/**
 * Client transport whose channels check the HTTP status of every reply.
 */
public class MonitoredXFireServletTransport extends SoapHttpTransport {

    @Override
    protected Channel createNewChannel(String uri) {
        MonitoredXFireServletChannel channel = new MonitoredXFireServletChannel(uri, this);
        channel.setEndpoint(new DefaultEndpoint());
        return channel;
    }
}
