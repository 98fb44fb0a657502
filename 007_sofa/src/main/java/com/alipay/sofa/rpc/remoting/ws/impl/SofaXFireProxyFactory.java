/*
 * Extends XFire's proxy factory so each created client carries the uniform-context in and out
 * handlers and is recorded by application and interface. A daemon thread started by the
 * constructor wakes every 60 seconds. It logs, for each recorded client whose out channel holds an
 * HttpClient, the total, free and waiting-thread counts of its connection manager. create fills
 * the registry map and the digest thread only reads it.
 */
package com.alipay.sofa.rpc.remoting.ws.impl;

import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.ws.ctx.UniformContextInHandler;
import com.alipay.sofa.rpc.remoting.ws.ctx.UniformContextOutHandler;
import com.alipay.sofa.rpc.remoting.ws.res.MonitoredHttpConnectionManager;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.httpclient.HttpClient;
import org.codehaus.xfire.XFire;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.transport.Transport;
import org.codehaus.xfire.transport.http.HttpChannel;

public class SofaXFireProxyFactory extends XFireProxyFactory {

    private static final Log LOGGER = LogFactory.getLog("WS-CONNECTION-POOL-DIGEST");

    /**
     * Pause between digests, in milliseconds: 60 seconds.
     */
    public static final int DIGEST_INTERVAL = 60000;

    //<appName ,<interfaceName,Client>

    private ConcurrentMap<String, ConcurrentMap<String, Client>> channels = new ConcurrentHashMap<String, ConcurrentMap<String, Client>>();

    /**
     * Guards creation of an application's inner map in create; the digest thread does not take it.
     */
    private Object monitor = new Object();

    /**
     * Every instance starts its own daemon digest thread, which loops until it is interrupted.
     */
    public SofaXFireProxyFactory(XFire xfire) {
        super(xfire);

        //1. 启动ws 连接池打印线程 
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        // Interrupting the thread during its sleep ends the loop; no reference to
                        // the thread is kept here.
                        Thread.sleep(DIGEST_INTERVAL);
                    } catch (InterruptedException e1) {
                        return;
                    }
                    dotask();
                }
            }

            void dotask() {

                // ConcurrentHashMap iteration is weakly consistent. A client added during a digest
                // may or may not be logged, and no ConcurrentModificationException is thrown.
                for (Map.Entry<String, ConcurrentMap<String, Client>> entry : channels.entrySet()) {
                    String appName = entry.getKey();

                    for (Map.Entry<String, Client> pair : entry.getValue().entrySet()) {
                        String interfaceName = pair.getKey();
                        Client client = pair.getValue();

                        // Clients with no out channel yet, or whose channel has no "httpClient"
                        // property, are skipped until a later digest.
                        HttpChannel channel = (HttpChannel) client.getOutChannel();
                        if (channel == null) {
                            continue;
                        }

                        HttpClient httpClient = (HttpClient) channel.getProperty("httpClient");
                        if (httpClient == null) {
                            continue;
                        }

                        // The cast requires the client's connection manager to be a
                        // MonitoredHttpConnectionManager.
                        MonitoredHttpConnectionManager manager = (MonitoredHttpConnectionManager) httpClient
                            .getHttpConnectionManager();

                        StringBuilder sb = new StringBuilder();
                        int totalConnectionsInPool = manager.getTotalConnectionsInPool();
                        int totalFreeConnectionsInPool = manager.getFreeConnectionsInPool();
                        int totalWaitingThreadsInPool = manager.getWaitingThreadsInPool();
                        // Produces a line such as "app1, ws, com.x.Foo, tot-conn:5,
                        // tot-free-conn:3, tot-wait-thread:0".
                        sb.append(appName).append(", ws, ").append(interfaceName).append(", tot-conn:").append(totalConnectionsInPool)
                            .append(", tot-free-conn:").append(totalFreeConnectionsInPool).append(", tot-wait-thread:").append(totalWaitingThreadsInPool);
                        LOGGER.il(sb.toString());
                    }
                }

            }
        }, "WS-CONNECTION-DIGEST-THREAD");

        // A daemon thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();

    }

    /**
     * 比原先亮点
     * 1. 增加了一个头handler, 兼容Hessian 协议UniformContext
     * 2. 打印WS链接池情况
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public Object create(Service serviceInfo, Transport transport, String url)
                                                                              throws MalformedURLException {
        // The client is built here, not by the superclass, so the handlers can be attached and the
        // client registered before super.create wraps it in a proxy.
        Client client = new Client(transport, serviceInfo, url);

        client.addInHandler(new UniformContextInHandler());
        client.addOutHandler(new UniformContextOutHandler());

        String interfaceName = serviceInfo.getServiceInfo().getServiceClass().getName();

        // app_name must be present, because it becomes a ConcurrentHashMap key and a null key
        // throws NullPointerException.
        String appName = (String) serviceInfo.getProperty("app_name");
        ConcurrentMap<String, Client> clients = null;

        synchronized (monitor) {
            clients = channels.get(appName);

            if (clients == null) {
                clients = new ConcurrentHashMap<String, Client>();
                // Every outer entry is added inside this monitor, so the map just created is the
                // one stored and later returned by get.
                channels.putIfAbsent(appName, clients);
            }
        }

        // Only the first client per application and interface is recorded. Later clients for the
        // same interface still get a proxy but are not logged by the digest.
        clients.putIfAbsent(interfaceName, client);

        return super.create(client);
    }

}
