/* Stand-in for the registry client. Each registration goes to a registry server that the server manager names
 * (the registry data itself is kept by the in-JVM config server stand-in, which stores publishers and pushes to
 * subscribers); the auth manager's signature travels as attributes of the registration. */
package com.alipay.sofa.registry.client.provider;

import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.SubscriberDataObserverMulti;
import com.alipay.config.client.SubscriberMulti;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.Registration;
import com.alipay.config.common.ScopeEnum;
import com.alipay.config.common.protocol.NUserDataMulti;
import com.alipay.sofa.registry.client.api.ConfigDataObserver;
import com.alipay.sofa.registry.client.api.Configurator;
import com.alipay.sofa.registry.client.api.Publisher;
import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.Subscriber;
import com.alipay.sofa.registry.client.api.SubscriberDataObserver;
import com.alipay.sofa.registry.client.api.exception.DuplicateException;
import com.alipay.sofa.registry.client.api.exception.RegistryClientException;
import com.alipay.sofa.registry.client.api.model.ConfigData;
import com.alipay.sofa.registry.client.api.model.RegistryType;
import com.alipay.sofa.registry.client.api.model.UserData;
import com.alipay.sofa.registry.client.api.registration.BaseRegistration;
import com.alipay.sofa.registry.client.api.registration.ConfiguratorRegistration;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.auth.AuthManager;
import com.alipay.sofa.registry.client.remoting.ServerManager;
import com.alipay.sofa.registry.client.remoting.ServerNode;
import com.alipay.sofa.registry.core.model.BaseRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultRegistryClient implements RegistryClient {

    private final RegistryClientConfig       config;

    private final Map<String, Object>        registered = new ConcurrentHashMap<String, Object>();

    private volatile ServerManager           serverManager;

    private volatile AuthManager             authManager;

    public DefaultRegistryClient(RegistryClientConfig config) {
        this.config = config;
        // The configured endpoint itself becomes the only server, fixed for the client's life. The
        // SOFARegistry client instead queries that endpoint for its list of session servers and
        // refreshes that list over time.
        final ServerNode endpoint = config.getRegistryEndpoint() == null ? null : new DefaultServerNode(
            config.getRegistryEndpoint() + ":" + config.getRegistryEndpointPort(), config.getRegistryEndpoint(),
            config.getRegistryEndpointPort(), new Properties());
        this.serverManager = new ServerManager() {
            @Override
            public List<ServerNode> getServerList() {
                return endpoint == null ? Collections.<ServerNode> emptyList() : Collections.singletonList(endpoint);
            }

            @Override
            public ServerNode random() {
                return endpoint;
            }
        };
        // Every registration gets an empty map here, so no signature is attached even when access
        // and secret keys are configured. The SOFARegistry client's default auth manager signs
        // registrations with those keys.
        this.authManager = new AuthManager() {
            @Override
            public Map<String, String> getAuthContent(BaseRegister register) {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Here this only reads the server list, and registering works whether or not it was called. In
     * the SOFARegistry client, init connects to a registry server.
     */
    public void init() {
        serverManager.getServerList();
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public void setAuthManager(AuthManager authManager) {
        this.authManager = authManager;
    }

    private String localZone() {
        return config.getZone() == null || config.getZone().isEmpty() ? "DEFAULT_ZONE" : config.getZone();
    }

    private <R extends Registration> R prepare(R target, BaseRegistration registration, RegistryType type) {
        ServerNode server = serverManager.random();
        if (server == null) {
            throw new RegistryClientException("No registry server available for " + registration.getDataId());
        }
        if (registration.getGroup() == null || registration.getGroup().isEmpty()) {
            registration.setGroup("DEFAULT_GROUP");
        }
        String key = type + "#" + registration.getDataId() + "#" + registration.getGroup();
        if (registered.containsKey(key)) {
            throw new DuplicateException("Duplicate " + type + " registration. (dataId: " + registration.getDataId()
                                         + ", group: " + registration.getGroup() + ")");
        }
        target.setGroup(registration.getGroup());
        target.setAppName(registration.getAppName() != null ? registration.getAppName() : config.getAppName());
        target.setInstanceId(config.getInstanceId());
        target.setAttribute("!zone", localZone());
        target.setLocalAttribute("!Server", server.getUrl());
        BaseRegister register = new BaseRegister();
        register.setDataId(registration.getDataId());
        register.setGroup(registration.getGroup());
        register.setInstanceId(config.getInstanceId());
        register.setAppName(target.getAppName());
        register.setRegistId(target.getRegistUUID());
        register.setTimestamp(target.getTimeStamp());
        for (Map.Entry<String, String> e : authManager.getAuthContent(register).entrySet()) {
            target.setAttribute(e.getKey(), e.getValue());
        }
        registered.put(key, target);
        return target;
    }

    @Override
    public Publisher register(PublisherRegistration registration, String... data) {
        com.alipay.config.client.registration.PublisherRegistration<String> target = prepare(
            new com.alipay.config.client.registration.PublisherRegistration<String>(registration.getDataId(),
                registration.getDataId()), registration, RegistryType.PUBLISHER);
        final com.alipay.config.client.Publisher<String> publisher = PublisherRegistrar.register(target);
        Publisher result = new Publisher() {
            @Override
            public void republish(String... datas) {
                publisher.publishAll(datas == null ? new ArrayList<String>() : Arrays.asList(datas));
            }

            @Override
            public void reset() {
                publisher.reset();
            }

            @Override
            public boolean isRegistered() {
                return publisher.isEnabled();
            }

            @Override
            public void unregister() {
                publisher.unregister();
            }

            @Override
            public String getDataId() {
                return publisher.getDataId();
            }

            @Override
            public String getGroup() {
                return publisher.getRegistration().getGroup();
            }

            @Override
            public String getRegistId() {
                return publisher.getClientId();
            }

            @Override
            public boolean isEnabled() {
                return publisher.isEnabled();
            }

            @Override
            public long getTimestamp() {
                return publisher.getRegistration().getTimeStamp();
            }
        };
        result.republish(data);
        return result;
    }

    private UserData toUserData(NUserDataMulti multi) {
        DefaultUserData userData = new DefaultUserData();
        Map<String, List<String>> zoneData = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<Object>> e : multi.getZoneData().entrySet()) {
            List<String> items = new ArrayList<String>();
            for (Object item : e.getValue()) {
                items.add(String.valueOf(item));
            }
            zoneData.put(e.getKey(), items);
        }
        userData.setZoneData(zoneData);
        userData.setLocalZone(localZone());
        return userData;
    }

    /** a zone-scope subscriber sees its own zone only */
    private UserData scoped(NUserDataMulti data, boolean zoneScope) {
        UserData userData = toUserData(data);
        if (zoneScope) {
            List<String> local = userData.getZoneData().get(localZone());
            userData.getZoneData().clear();
            userData.getZoneData().put(localZone(), local == null ? new ArrayList<String>() : local);
        }
        return userData;
    }

    @Override
    public Subscriber register(final SubscriberRegistration registration) {
        final boolean zoneScope = registration.getScopeEnum() == null
                                  || registration.getScopeEnum() == com.alipay.sofa.registry.core.model.ScopeEnum.zone;
        com.alipay.config.client.registration.SubscriberRegistration target = prepare(
            new com.alipay.config.client.registration.SubscriberRegistration(registration.getDataId(),
                registration.getDataId()), registration, RegistryType.SUBSCRIBER);
        target.setScope(zoneScope ? ScopeEnum.zone : ScopeEnum.idc);
        final SubscriberDataObserver[] observer = { registration.getSubscriberDataObserver() };
        final SubscriberMulti subscriber = SubscriberRegistrar.registerMulti(target);
        subscriber.setDataObserver(new SubscriberDataObserverMulti() {
            @Override
            public void handleData(String dataId, NUserDataMulti data) {
                if (observer[0] != null) {
                    observer[0].handleData(dataId, scoped(data, zoneScope));
                }
            }
        });
        return new Subscriber() {
            @Override
            public SubscriberDataObserver getDataObserver() {
                return observer[0];
            }

            @Override
            public void setDataObserver(SubscriberDataObserver dataObserver) {
                observer[0] = dataObserver;
            }

            @Override
            public UserData peekData() {
                return scoped(subscriber.peekData(), zoneScope);
            }

            @Override
            public com.alipay.sofa.registry.core.model.ScopeEnum getScopeEnum() {
                // Every scope other than zone, or a null scope, is folded into one here, so a
                // subscription registered with global scope reports dataCenter. The SOFARegistry
                // client reports the scope the subscription was registered with.
                return zoneScope ? com.alipay.sofa.registry.core.model.ScopeEnum.zone
                    : com.alipay.sofa.registry.core.model.ScopeEnum.dataCenter;
            }

            @Override
            public void reset() {
                subscriber.reset();
            }

            @Override
            public boolean isRegistered() {
                return subscriber.isEnabled();
            }

            @Override
            public void unregister() {
                subscriber.unregister();
            }

            @Override
            public String getDataId() {
                return subscriber.getDataId();
            }

            @Override
            public String getGroup() {
                return subscriber.getRegistration().getGroup();
            }

            @Override
            public String getRegistId() {
                return subscriber.getRegistration().getRegistUUID();
            }

            @Override
            public boolean isEnabled() {
                return subscriber.isEnabled();
            }

            @Override
            public long getTimestamp() {
                return subscriber.getRegistration().getTimeStamp();
            }
        };
    }

    @Override
    public Configurator register(ConfiguratorRegistration registration) {
        com.alipay.config.client.registration.SubscriberRegistration target = prepare(
            new com.alipay.config.client.registration.SubscriberRegistration(registration.getDataId(),
                registration.getDataId()), registration, RegistryType.CONFIGURATOR);
        final ConfigDataObserver[] observer = { registration.getConfigDataObserver() };
        final com.alipay.config.client.Subscriber subscriber = SubscriberRegistrar.register(target);
        subscriber.setDataObserver(new com.alipay.config.client.SubscriberDataObserver() {
            @Override
            public void handleData(String dataId, List<Object> data) {
                if (observer[0] != null) {
                    observer[0].handleData(dataId, toConfigData(data));
                }
            }
        });
        return new Configurator() {
            @Override
            public ConfigDataObserver getDataObserver() {
                return observer[0];
            }

            @Override
            public void setDataObserver(ConfigDataObserver dataObserver) {
                observer[0] = dataObserver;
            }

            @Override
            public ConfigData peekData() {
                return toConfigData(subscriber.peekData());
            }

            @Override
            public void reset() {
                subscriber.reset();
            }

            @Override
            public boolean isRegistered() {
                return subscriber.isEnabled();
            }

            @Override
            public void unregister() {
                subscriber.unregister();
            }

            @Override
            public String getDataId() {
                return subscriber.getDataId();
            }

            @Override
            public String getGroup() {
                return subscriber.getRegistration().getGroup();
            }

            @Override
            public String getRegistId() {
                return subscriber.getRegistration().getRegistUUID();
            }

            @Override
            public boolean isEnabled() {
                return subscriber.isEnabled();
            }

            @Override
            public long getTimestamp() {
                return subscriber.getRegistration().getTimeStamp();
            }
        };
    }

    private static ConfigData toConfigData(List<Object> data) {
        return new DefaultConfigData(data == null || data.isEmpty() ? null : String.valueOf(data.get(data.size() - 1)));
    }

    @Override
    public int unregister(String dataId, String group, RegistryType registryType) {
        int count = 0;
        for (String key : new ArrayList<String>(registered.keySet())) {
            if (key.equals(registryType + "#" + dataId + "#" + (group == null ? "DEFAULT_GROUP" : group))) {
                Object target = registered.remove(key);
                count++;
                if (registryType == RegistryType.PUBLISHER) {
                    PublisherRegistrar.unRegister(((Registration) target).getDataId());
                } else {
                    SubscriberRegistrar.unRegister(((Registration) target).getDataId());
                }
            }
        }
        return count;
    }
}
