/*
 * Lets XFire's Commons HttpClient sender build its client as usual, then swaps the client's
 * connection manager for a MonitoredHttpConnectionManager with the same parameters. createClient
 * is synchronized, so two threads on one sender cannot both swap the manager.
 */
package com.alipay.sofa.rpc.remoting.ws.res;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.exchange.OutMessage;
import org.codehaus.xfire.transport.http.CommonsHttpMessageSender;

/**
 * Sender whose HTTP client pools its connections in a MonitoredHttpConnectionManager, so the
 * pool can be reported.
 */
public class MonitoredHttpMessageSender extends CommonsHttpMessageSender {

    public MonitoredHttpMessageSender(OutMessage message, MessageContext context) {
        super(message, context);
    }

    @Override
    protected synchronized void createClient() {
        super.createClient();
        HttpClient client = getClient();
        HttpConnectionManager current = client.getHttpConnectionManager();
        // Skips the swap when the manager is already a monitored one, so repeated createClient
        // calls keep one pool and its counts. Otherwise the current manager's pool settings are
        // carried over.
        if (!(current instanceof MonitoredHttpConnectionManager)) {
            MonitoredHttpConnectionManager manager = new MonitoredHttpConnectionManager();
            manager.setParams(((org.apache.commons.httpclient.MultiThreadedHttpConnectionManager) current)
                .getParams());
            client.setHttpConnectionManager(manager);
        }
    }
}
