/*
 * Implements the registry client API on top of the com.alipay.config.client registrars. Each
 * register call validates the registration, sets a blank group to DEFAULT_GROUP, and rejects a
 * registration already held in the matching map. It then wraps the caller's registration in an
 * adaptor registration, registers that through PublisherRegistrar or SubscriberRegistrar, and
 * stores and returns an adaptor object. Subscribers with zone scope, which is the default, become
 * single subscribers; any other scope becomes an idc multi-subscriber. Configurators are
 * registered as zone subscribers. Unregistering goes straight to the registrars by dataId and
 * leaves the three maps unchanged.
 */
package com.alipay.sofa.registry.client.provider;

import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.SubscriberMulti;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.common.ScopeEnum;
import com.alipay.config.common.protocol.ElementType;
import com.alipay.sofa.registry.client.adaptor.AdaptorConfigurator;
import com.alipay.sofa.registry.client.adaptor.AdaptorConfiguratorDataObserver;
import com.alipay.sofa.registry.client.adaptor.AdaptorConfiguratorRegistration;
import com.alipay.sofa.registry.client.adaptor.AdaptorMultiSubscriber;
import com.alipay.sofa.registry.client.adaptor.AdaptorPublisher;
import com.alipay.sofa.registry.client.adaptor.AdaptorPublisherRegistration;
import com.alipay.sofa.registry.client.adaptor.AdaptorSubscriber;
import com.alipay.sofa.registry.client.adaptor.AdaptorSubscriberDataObserver;
import com.alipay.sofa.registry.client.adaptor.AdaptorSubscriberMultiDataObserver;
import com.alipay.sofa.registry.client.adaptor.AdaptorSubscriberRegistration;
import com.alipay.sofa.registry.client.api.Configurator;
import com.alipay.sofa.registry.client.api.Publisher;
import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.api.Subscriber;
import com.alipay.sofa.registry.client.api.exception.DuplicateException;
import com.alipay.sofa.registry.client.api.exception.RegistryClientException;
import com.alipay.sofa.registry.client.api.model.RegistryType;
import com.alipay.sofa.registry.client.api.registration.ConfiguratorRegistration;
import com.alipay.sofa.registry.client.api.registration.PublisherRegistration;
import com.alipay.sofa.registry.client.api.registration.SubscriberRegistration;
import com.alipay.sofa.registry.client.log.LoggerFactory;
import com.alipay.sofa.registry.client.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;

/**
 *
 * [sofa-config] Adaptor impl of RegistryClient.
 */
public class AdaptorRegistryClient implements RegistryClient {
    private static final Logger                                  logger                        = LoggerFactory
                                                                                                   .getLogger(AdaptorRegistryClient.class);

    /**
     * Passed into every adaptor registration and wrapper this class builds; its registry endpoint,
     * when non-null, is attached as the "!Server" local attribute.
     */
    private RegistryClientConfig                                 registryClientConfig;
    /**
     * The three maps map each caller's registration object to the adaptor returned for it. Entries
     * are only added, with putIfAbsent, and read, with get, for duplicate detection; nothing in
     * this class removes them.
     */
    private ConcurrentMap<PublisherRegistration, Publisher>      registrationPublisherMap;
    private ConcurrentMap<SubscriberRegistration, Subscriber>    registrationSubscriberMap;
    private ConcurrentMap<ConfiguratorRegistration, Configurator> registrationConfiguratorMap;

    public AdaptorRegistryClient(RegistryClientConfig registryClientConfig) {
        this.registryClientConfig = registryClientConfig;

        this.registrationPublisherMap = new ConcurrentHashMap<>();
        this.registrationSubscriberMap = new ConcurrentHashMap<>();
        this.registrationConfiguratorMap = new ConcurrentHashMap<>();
    }

    /**
     * Publishes under the registration's dataId with idc scope and passes the dataId as both of
     * the first two constructor arguments. The given data is published once the adaptor has been
     * stored.
     */
    public Publisher register(PublisherRegistration registration, String... data) {
        if (null == registration) {
            throw new IllegalArgumentException("Registration can not be null.");
        }
        if (StringUtils.isBlank(registration.getDataId())) {
            throw new IllegalArgumentException("DataId can not be null");
        }
        // The group default is written back into the caller's registration before the map lookup,
        // so the lookup and the later map key both see DEFAULT_GROUP rather than a blank group.
        if (StringUtils.isBlank(registration.getGroup())) {
            registration.setGroup("DEFAULT_GROUP");
        }
        Publisher existsPublisher = registrationPublisherMap.get(registration);
        if (null != existsPublisher) {
            throwDuplicateException(registration, existsPublisher);
        }

        String dataId = registration.getDataId();
        AdaptorPublisherRegistration publisherRegistration;
        com.alipay.config.client.Publisher<String> publisher;
        try {
            publisherRegistration = new AdaptorPublisherRegistration(registration.getDataId(),
                registration.getDataId(), registration, registryClientConfig);
            publisherRegistration.setElementType(ElementType.PUBLISHER);
            publisherRegistration.setScope(ScopeEnum.idc);
            // The "!Server" attribute is set only when an endpoint is configured; with a null
            // endpoint the attribute is left unset.
            if (null != registryClientConfig.getRegistryEndpoint()) {
                publisherRegistration.setLocalAttribute("!Server",
                    registryClientConfig.getRegistryEndpoint());
            }
            // Any exception from building or registering is logged and rethrown as
            // RegistryClientException. The argument checks above sit outside the try, so they
            // still surface as IllegalArgumentException.
            publisher = PublisherRegistrar.register(publisherRegistration);
        } catch (Exception e) {
            logger.error("publisher regist error", e);
            throw new RegistryClientException(e);
        }
        logger
            .info(
                "Regist adaptor publisher, dataId: {}, group: {}, registerId: {}",
                dataId, registration.getGroup(), publisherRegistration.getRegistUUID());

        Publisher adaptorPublisher = new AdaptorPublisher(publisher);
        // The get check above cannot see an entry stored by a concurrent call in between;
        // putIfAbsent reports that case. The underlying publisher has already been registered by
        // then.
        Publisher oldPublisher = registrationPublisherMap.putIfAbsent(registration,
            adaptorPublisher);
        if (null != oldPublisher) {
            throwDuplicateException(registration, oldPublisher);
        }

        // Data goes out only after the adaptor is stored, so a call rejected as a duplicate
        // publishes nothing.
        adaptorPublisher.republish(data);

        return adaptorPublisher;
    }

    /**
     * Logs the ids of the existing publisher, then throws DuplicateException naming the new
     * registration's dataId and group; it never returns normally.
     */
    private void throwDuplicateException(PublisherRegistration registration, Publisher publisher) {
        logger.info("Publisher already exists, dataId: {}, group: {}, registerId: {}",
            publisher.getDataId(), publisher.getGroup(), publisher.getRegistId());

        throw new DuplicateException("Duplicate Publisher registration. (dataId: "
                                     + registration.getDataId() + ", group: "
                                     + registration.getGroup() + ")");
    }

    /**
     * Requires a dataId and a data observer. A null scope is set to zone and written back into the
     * registration. Zone is then routed to registerZone and every other scope to registerIdc.
     */
    public Subscriber register(SubscriberRegistration registration) {
        if (null == registration) {
            throw new IllegalArgumentException("Registration can not be null.");
        }
        if (StringUtils.isBlank(registration.getDataId())) {
            throw new IllegalArgumentException("DataId can not be null.");
        }
        if (null == registration.getSubscriberDataObserver()) {
            throw new IllegalArgumentException("Subscriber data observer can not be null.");
        }
        if (StringUtils.isBlank(registration.getGroup())) {
            registration.setGroup("DEFAULT_GROUP");
        }
        Subscriber existsSubscriber = registrationSubscriberMap.get(registration);
        if (null != existsSubscriber) {
            throwDuplicateException(registration, existsSubscriber);
        }
        if (registration.getScopeEnum() == null) {
            registration.setScopeEnum(com.alipay.sofa.registry.core.model.ScopeEnum.zone);
        }

        if (com.alipay.sofa.registry.core.model.ScopeEnum.zone == registration.getScopeEnum()) {
            return registerZone(registration);
        } else {
            return registerIdc(registration);
        }

    }

    /**
     * Registers a single zone-scoped SUBSCRIBER. It wraps the caller's observer and the config in
     * AdaptorSubscriberDataObserver, attaches the wrapper to the registered subscriber, and
     * returns it wrapped in AdaptorSubscriber.
     */
    private Subscriber registerZone(SubscriberRegistration registration) {
        String dataId = registration.getDataId();
        AdaptorSubscriberRegistration subscriberRegistration;
        com.alipay.config.client.Subscriber subscriber;
        try {
            subscriberRegistration = new AdaptorSubscriberRegistration(dataId, registration,
                registryClientConfig);
            if (null != registryClientConfig.getRegistryEndpoint()) {
                subscriberRegistration.setLocalAttribute("!Server",
                    registryClientConfig.getRegistryEndpoint());

            }
            subscriberRegistration.setElementType(ElementType.SUBSCRIBER);
            subscriberRegistration.setScope(ScopeEnum.zone);
            subscriber = SubscriberRegistrar.register(subscriberRegistration);
            subscriber.setDataObserver(new AdaptorSubscriberDataObserver(registration
                .getSubscriberDataObserver(), registryClientConfig));

        } catch (Exception e) {
            logger.error("subscriber regist error", e);
            throw new RegistryClientException(e);
        }
        logger.info(
            "Regist adaptor subscriber, scope: zone, dataId: {}, group: {}, registerId: {}",
            dataId, subscriberRegistration.getGroup(), subscriberRegistration.getRegistUUID());
        // As with publishers, putIfAbsent catches a concurrent registration of the same key that
        // appeared after the first check.
        Subscriber adaptorSubscriber = new AdaptorSubscriber(subscriber, registryClientConfig);
        Subscriber oldSubscriber = registrationSubscriberMap.putIfAbsent(registration,
            adaptorSubscriber);
        if (null != oldSubscriber) {
            throwDuplicateException(registration, oldSubscriber);
        }
        return adaptorSubscriber;
    }

    /**
     * Same steps as registerZone, but uses registerMulti, MULTISUBSCRIBER and idc scope. Any
     * requested scope other than zone ends up here as idc.
     */
    private Subscriber registerIdc(SubscriberRegistration registration) {
        String dataId = registration.getDataId();
        AdaptorSubscriberRegistration subscriberRegistration;
        SubscriberMulti subscriberMulti;
        try {
            subscriberRegistration = new AdaptorSubscriberRegistration(dataId, registration,
                registryClientConfig);
            if (null != registryClientConfig.getRegistryEndpoint()) {
                subscriberRegistration.setLocalAttribute("!Server",
                    registryClientConfig.getRegistryEndpoint());

            }
            subscriberRegistration.setElementType(ElementType.MULTISUBSCRIBER);
            subscriberRegistration.setScope(ScopeEnum.idc);
            subscriberMulti = SubscriberRegistrar.registerMulti(subscriberRegistration);
            // The multi-subscriber gets the multi-data observer wrapper, and the result is wrapped
            // in AdaptorMultiSubscriber rather than AdaptorSubscriber.
            subscriberMulti.setDataObserver(new AdaptorSubscriberMultiDataObserver(registration
                .getSubscriberDataObserver(), registryClientConfig));

        } catch (Exception e) {
            logger.error("subscriberMulti regist error", e);
            throw new RegistryClientException(e);
        }
        logger.info("Regist adaptor subscriber, scope: idc, dataId: {}, group: {}, registerId: {}",
            dataId, subscriberRegistration.getGroup(), subscriberRegistration.getRegistUUID());
        Subscriber adaptorSubscriber = new AdaptorMultiSubscriber(subscriberMulti,
            registryClientConfig);
        Subscriber oldSubscriber = registrationSubscriberMap.putIfAbsent(registration,
            adaptorSubscriber);
        if (null != oldSubscriber) {
            throwDuplicateException(registration, oldSubscriber);
        }
        return adaptorSubscriber;
    }

    /**
     * Returns the registrar's count. For example, PUBLISHER with dataId "x" returns
     * PublisherRegistrar.unRegister("x"). A type other than PUBLISHER or SUBSCRIBER returns 0
     * without calling either registrar. The group is not consulted, and the duplicate maps keep
     * their entries.
     */
    public int unregister(String dataId, String group, RegistryType registryType) {
        if (StringUtils.isBlank(dataId)) {
            throw new IllegalArgumentException("dataId can not be empty");
        }
        if (null == registryType) {
            throw new IllegalArgumentException("registry type can not be null");
        }
        int unregisterCount = 0;
        if (RegistryType.PUBLISHER == registryType) {
            unregisterCount = PublisherRegistrar.unRegister(dataId);
        } else if (RegistryType.SUBSCRIBER == registryType) {
            unregisterCount = SubscriberRegistrar.unRegister(dataId);
        }
        return unregisterCount;
    }

    /**
     * Registers a configurator as a zone-scoped SUBSCRIBER. It checks the dataId and config
     * observer, defaults the group, rejects duplicates, and rewrites the dataId for the
     * SOFA.CONFIG group.
     */
    public Configurator register(ConfiguratorRegistration registration) {
        if (null == registration) {
            throw new IllegalArgumentException("Registration can not be null.");
        }
        if (StringUtils.isBlank(registration.getDataId())) {
            throw new IllegalArgumentException("DataId can not be null.");
        }
        if (null == registration.getConfigDataObserver()) {
            throw new IllegalArgumentException("Configurator data observer can not be null.");
        }
        if (StringUtils.isBlank(registration.getGroup())) {
            registration.setGroup("DEFAULT_GROUP");
        }
        Configurator existsConfigurator = registrationConfiguratorMap.get(registration);
        if (null != existsConfigurator) {
            throwDuplicateException(registration, existsConfigurator);
        }

        // The rewrite happens after the duplicate check and changes the caller's registration. For
        // example, dataId "app" in group SOFA.CONFIG is registered, logged and stored as
        // "config:app".
        if ("SOFA.CONFIG".equals(registration.getGroup())) {
            // configs in the SOFA.CONFIG group are registered under a prefixed dataId
            registration
                .setDataId("config:" + registration.getDataId());
        }

        String dataId = registration.getDataId();
        AdaptorConfiguratorRegistration configuratorRegistration;
        com.alipay.config.client.Subscriber subscriber;
        try {
            configuratorRegistration = new AdaptorConfiguratorRegistration(dataId, registration,
                registryClientConfig);
            if (null != registryClientConfig.getRegistryEndpoint()) {
                configuratorRegistration.setLocalAttribute("!Server",
                    registryClientConfig.getRegistryEndpoint());
            }
            configuratorRegistration.setElementType(ElementType.SUBSCRIBER);
            configuratorRegistration.setScope(ScopeEnum.zone);
            subscriber = SubscriberRegistrar.register(configuratorRegistration);
            // Unlike the subscriber wrappers, this observer wrapper receives the registration's
            // group instead of the client config.
            subscriber.setDataObserver(new AdaptorConfiguratorDataObserver(registration
                .getConfigDataObserver(), registration.getGroup()));
        } catch (Exception e) {
            logger.error("Configurator regist error", e);
            throw new RegistryClientException(e);
        }
        logger
            .info(
                "Regist adaptor configurator, dataId: {}, group: {}, registerId: {}",
                dataId, configuratorRegistration.getGroup(),
                configuratorRegistration.getRegistUUID());
        // putIfAbsent uses the already rewritten registration as its key, so it catches a
        // concurrent duplicate that the earlier get missed.
        Configurator adaptorConfigurator = new AdaptorConfigurator(subscriber);
        Configurator oldConfigurator = registrationConfiguratorMap.putIfAbsent(registration,
            adaptorConfigurator);
        if (null != oldConfigurator) {
            throwDuplicateException(registration, oldConfigurator);
        }
        return adaptorConfigurator;
    }

    /**
     * The message calls the configurator a subscriber. It logs the existing configurator's ids and
     * always throws DuplicateException.
     */
    private void throwDuplicateException(ConfiguratorRegistration registration,
                                         Configurator configurator) {
        logger.info("Subscriber already exists, dataId: {}, group: {}, registerId: {}",
            configurator.getDataId(), configurator.getGroup(), configurator.getRegistId());

        throw new DuplicateException("Duplicate subscriber registration. (dataId: "
                                     + registration.getDataId() + ", group: "
                                     + registration.getGroup() + ")");
    }

    /**
     * Like the publisher variant, but the log also includes the existing subscriber's scope.
     */
    private void throwDuplicateException(SubscriberRegistration registration,
                                         Subscriber subscriber) {
        logger.info(
            "Subscriber already exists, dataId: {}, group: {}, scope: {}, registerId: {}",
            subscriber.getDataId(), subscriber.getGroup(), subscriber.getScopeEnum(),
            subscriber.getRegistId());

        throw new DuplicateException("Duplicate subscriber registration. (dataId: "
                                     + registration.getDataId() + ", group: "
                                     + registration.getGroup() + ")");
    }

}
