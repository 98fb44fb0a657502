/*
 * Shares one background refresher across all antvip addressing instances. Callbacks are kept per
 * configuration alongside one client per configuration, both created in register and torn down in
 * unregister under a class-wide lock. A daemon thread started at class load polls every
 * configuration that has callbacks every ten seconds. It turns the antvip real servers into
 * ip:8888 strings and hands non-empty results to each callback. getServers runs the same lookup
 * synchronously, and an optional global client replaces the per-configuration clients for every
 * lookup.
 */
package com.alipay.sofa.openmeta.client.addressing;

import com.alipay.sofa.openmeta.client.log.LoggerFactory;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.AntVipClient;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.AntVipConfigure;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.DefaultAntVipClient;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.RealServer;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception.AntVipIOException;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception.DomainNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * A global refresher, it maintains a list of domain => callback.
 */
public class GlobalAntVIPRefresher implements AntVIPRefresher {
    /**
     * Declared before the static block, so it is initialised before the refresher thread can log.
     */
    private final static Logger                                                     LOGGER           = LoggerFactory
                                                                                                         .getClientLogger();
    private static GlobalAntVIPRefresher                                            refresherInstance;

    /**
     * Keys rely on AntVIPConfiguration equality, so equal configurations share one callback list
     * and one client.
     */
    private final ConcurrentHashMap<AntVIPConfiguration, List<RefreshCallback>>     domains         = new ConcurrentHashMap<AntVIPConfiguration, List<RefreshCallback>>();
    private final ConcurrentHashMap<AntVIPConfiguration, AntVipClient>              clients          = new ConcurrentHashMap<AntVIPConfiguration, AntVipClient>();
    /**
     * When set, used for every configuration instead of the entries in clients.
     */
    private AntVipClient                                                            globalAntVipClient;

    static {
        refresherInstance = new GlobalAntVIPRefresher();
    }

    private GlobalAntVIPRefresher() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The continue still passes through finally, so an idle loop sleeps ten seconds
                // rather than spinning; exceptions are logged and the loop keeps running.
                do {
                    try {
                        if (domains.size() == 0) {
                            continue;
                        }
                        doRefresh();
                    } catch (Exception e) {
                        LOGGER.error("refresh antvip exception", e);
                    } finally {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            // do nothing.
                        }
                    }
                } while (true);
            }
        });
        thread.setName("global-antvip-refresher");
        // Daemon, so the endless loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static GlobalAntVIPRefresher getInstance() {
        return refresherInstance;
    }

    private void doRefresh() {
        for (Map.Entry<AntVIPConfiguration, List<RefreshCallback>> domainCallbacks : domains
            .entrySet()) {
            AntVIPConfiguration configuration = domainCallbacks.getKey();
            List<RefreshCallback> callbacks = domainCallbacks.getValue();
            // Lists emptied by unregister stay in the map and are skipped here.
            if (callbacks == null || callbacks.size() == 0) {
                continue;
            }

            List<String> servers = getAddresses(configuration);
            // Failed or empty lookups leave callbacks untouched, so they keep their previous
            // lists.
            if (servers == null || servers.size() == 0) {
                continue;
            }

            for (RefreshCallback callback : callbacks) {
                callback.call(configuration, servers);
            }
        }
    }

    private List<String> getAddresses(AntVIPConfiguration configuration) {
        AntVipClient antVipClient;
        // The global client, if set, wins; otherwise the one created in register is used. Without
        // either, the lookup throws IllegalStateException, which the refresh loop logs.
        if (globalAntVipClient != null) {
            antVipClient = globalAntVipClient;
        } else {
            antVipClient = clients.get(configuration);
        }
        if (antVipClient == null) {
            throw new IllegalStateException("null antvip client for " + configuration);
        }

        List<String> addresses = new ArrayList<String>();
        // A missing domain and lookup failures both return the empty list rather than throwing.
        if (!antVipClient.exist(configuration.getDomain())) {
            LOGGER.error("Domain[{}] of ant vip does not exist.", configuration.getDomain());
            return addresses;
        }

        try {
            List<RealServer> realServers = antVipClient.getRealServers(configuration.getDomain());
            if (realServers == null || realServers.isEmpty()) {
                LOGGER.error("Get no servers from antvip by domain[{}], use old servers instead.",
                    configuration.getDomain());
            } else {
                for (RealServer realServer : realServers) {
                    addresses.add(realServer.getIp() + ":" + 8888);
                }
            }
        } catch (AntVipIOException e) {
            LOGGER.error("No result found in local cache and failed to get it from ant vip server.",
                e);
        } catch (DomainNotFoundException e) {
            LOGGER.error("Domain[{}] of ant vip does not exist.", configuration.getDomain(), e);
        }
        return addresses;

    }

    /**
     * Get server addresses of configuration from the antvip client.
     *
     * @param configuration antvip env and domain
     * @return addresses as ip:port, empty if none found
     */
    @Override
    public List<String> getServers(AntVIPConfiguration configuration) {
        return getAddresses(configuration);
    }

    @Override
    public void register(AntVIPConfiguration configuration, RefreshCallback callback) {
        // The class-wide lock keeps the check-then-create of the client and the callback list
        // atomic against unregister.
        synchronized (GlobalAntVIPRefresher.class) {
            AntVipClient client = clients.get(configuration);
            if (client == null) {
                // The env from the URL, when present, becomes the client endpoint; when the URL
                // had no env, no endpoint is set here.
                AntVipConfigure config = new AntVipConfigure("antvip.properties", false);
                config.setAppName("openmeta");
                if (configuration.getEnv() != null) {
                    config.setEndpoint(configuration.getEnv());
                }
                client = new DefaultAntVipClient(config);
                clients.put(configuration, client);
            }

            List<RefreshCallback> callbacks = domains.get(configuration);
            if (callbacks == null) {
                // Copy-on-write, so the refresher thread can iterate callbacks while others add or
                // remove them.
                callbacks = new CopyOnWriteArrayList<RefreshCallback>();
                domains.put(configuration, callbacks);
            }
            callbacks.add(callback);
        }
    }

    @Override
    public void unregister(AntVIPConfiguration configuration, RefreshCallback callback) {
        synchronized (GlobalAntVIPRefresher.class) {
            List<RefreshCallback> callbacks = domains.get(configuration);
            if (callbacks == null || callbacks.size() == 0) {
                return;
            }
            callbacks.remove(callback);
            // The client is closed only once no callbacks remain; the empty list stays, and a
            // later register builds a new client.
            if (callbacks.size() == 0) {
                AntVipClient client = clients.remove(configuration);
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    public void setGlobalAntVipClient(AntVipClient antVipClient) {
        this.globalAntVipClient = antVipClient;
    }
}
