/*
 * Connects service metadata to the transports. For providers, registerProvider hands the metadata
 * to the protocol service named by each exporter, or to the TR provider server when there is none.
 * provide then publishes an address for each exporter, and preUnProvide and postUnProvide undo
 * both steps. For consumers, consume subscribes to the service's addresses and wraps a
 * ServiceProxy in a JDK proxy of the interface. call builds the SofaRequest, resolves one address
 * through the invoke hook and the phase chain, and sends it over XFIRE or the DEFAULT protocol.
 * The injected hooks, which may be absent, are called around each of these steps.
 */
package com.alipay.sofa.rpc.process;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.config.client.PublisherRegistrar;
import com.alipay.sofa.rpc.addressing.ConfigServerAddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Publishes providers and builds consumers. A provider goes to the server of each protocol it
 * is exported over (XFIRE: the XFire provider server; TR: the TR provider server); a consumer
 * is a proxy of its interface whose calls get their address from the address phase chain (or
 * the test URL) and go out over the protocol it is imported over (TR: the
 * invoke type of its method, sync by default, and the reference's serialize type if it has one).
 */
@Singleton
public class ProcessService implements RPCProtocolTemplateService {

    /**
     * Keyed by protocol name: exporter names in registerProvider and provide, and "XFIRE" and
     * "DEFAULT" in call. The empty default makes every lookup return null, so providers fall back
     * to the TR server.
     */
    @Inject(optional = true)
    private Map<String, RPCProtocolService> protocols = Collections.emptyMap();

    /**
     * With the empty default, every hook loop does nothing.
     */
    @Inject(optional = true)
    private Set<ProcessHookService>         hooks     = Collections.emptySet();

    /**
     * When null, all multi-deploy registration steps are skipped.
     */
    @Inject(optional = true)
    private MultiDeployProcessHook          multiDeployProcessHook;

    /**
     * When null, consume builds a SofaServiceProxy.
     */
    @Inject(optional = true)
    private ServiceProxyCreateHook          serviceProxyCreateHook;

    /**
     * When null, the address context keeps whatever addresses the invoke hook or constructor gave
     * it.
     */
    @Inject(optional = true)
    private IPhaseChain                     phaseChain;

    /**
     * When null, call uses a plain SofaRequest and a new SofaAddressContext.
     */
    @Inject(optional = true)
    private ProcessInvokeHook               processInvokeHook;

    /**
     * Required. It is the fallback server for exporters that have no registered protocol service.
     */
    @Inject
    private NIOProviderServer               trServer;

    @Inject
    private ConfigServerAddressService      addressService;

    public void registerProvider(ServiceMetadata metadata) throws SofaRpcException {
        for (ProcessHookService hook : hooks) {
            hook.preProvide(metadata);
        }
        // Metadata with no exporters is still served, by the TR server.
        if (metadata.getExporters().isEmpty()) {
            trServer.registerProvider(metadata);
        }
        // The TR server is called once per unknown exporter name. For example, exporters {"TR",
        // "FOO"} with neither name registered reach trServer.registerProvider twice.
        for (String protocol : metadata.getExporters().keySet()) {
            RPCProtocolService service = protocols.get(protocol);
            if (service != null) {
                service.registerProvider(metadata);
            } else {
                trServer.registerProvider(metadata);
            }
        }
        if (multiDeployProcessHook != null) {
            multiDeployProcessHook.registerProvider(metadata);
        }
    }

    /** Publication to the registries; the providers are reachable from here on. */
    public void provide(ServiceMetadata metadata) {
        for (ProcessHookService hook : hooks) {
            hook.afterProvide(metadata);
        }
        // Mirrors registerProvider: with no exporters, the TR server's port is published under
        // "TR".
        if (metadata.getExporters().isEmpty()) {
            addressService.publish(metadata.getUniqueName(), "TR", SystemInfo.getLocalHost(),
                trServer.getPort());
        }
        // The exporter name is published only when a protocol service exists for it. For example,
        // exporters {"XFIRE", "FOO"} with only XFIRE registered publish XFIRE at its publish port
        // for the app, and "TR" at the TR server port.
        for (String protocol : metadata.getExporters().keySet()) {
            RPCProtocolService service = protocols.get(protocol);
            addressService.publish(metadata.getUniqueName(), service != null ? protocol : "TR",
                SystemInfo.getLocalHost(), service != null ? service.getPublishPort(metadata
                    .getAppName()) : trServer.getPort());
        }
    }

    public void preUnProvide(ServiceMetadata metadata, boolean isDynamicModule) {
        if (multiDeployProcessHook != null) {
            multiDeployProcessHook.unRegisterProvider(metadata);
        }
    }

    public void postUnProvide(ServiceMetadata metadata, boolean isDynamicModule)
                                                                              throws SofaRpcException {
        // Only exporters with a registered protocol service are unregistered here.
        for (String protocol : metadata.getExporters().keySet()) {
            RPCProtocolService service = protocols.get(protocol);
            if (service != null) {
                service.unregisterProvider(metadata);
            }
        }
        // Called in every case, which covers the exporters that registerProvider sent to the TR
        // server.
        trServer.unregisterProvider(metadata);
        // Removes the registry publication under the same unique name that provide published.
        PublisherRegistrar.unRegister(metadata.getUniqueName());
    }

    public Object consume(final ServiceMetadata metadata) {
        for (ProcessHookService hook : hooks) {
            hook.preConsume(metadata);
        }
        // The subscription is made before the proxy exists, keyed by the app name and unique name.
        addressService.subscribe(metadata.getAppName(), metadata.getUniqueName());
        Class<?> ifClazz = metadata.getIfClazz();
        // The creation hook can replace the default proxy. Both kinds are given this service.
        final ServiceProxy serviceProxy = serviceProxyCreateHook != null ? serviceProxyCreateHook
            .createServiceProxy(metadata, this) : new SofaServiceProxy(metadata, this);
        // The proxy is defined in the interface's own class loader and implements only that
        // interface.
        Object proxy = Proxy.newProxyInstance(ifClazz.getClassLoader(), new Class<?>[] { ifClazz },
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // equals, hashCode and toString are answered locally and never sent remotely.
                    if (method.getDeclaringClass() == Object.class) {
                        return invokeObjectMethod(proxy, method, args, metadata);
                    }
                    return serviceProxy.invoke(proxy, method, args);
                }
            });
        // Multi-deploy is given the ServiceProxy, not the JDK proxy returned to the caller.
        if (multiDeployProcessHook != null) {
            multiDeployProcessHook.registerConsumer(metadata, serviceProxy);
        }
        for (ProcessHookService hook : hooks) {
            hook.afterConsume(metadata);
        }
        return proxy;
    }

    public void unConsume(ServiceMetadata metadata, boolean isDynamicModule) {
        if (multiDeployProcessHook != null) {
            multiDeployProcessHook.unRegisterConsumer(metadata);
        }
    }

    /** One call sent out over the protocol the consumer imports (the consumer's proxy hands it here). */
    @Override
    public Object call(ServiceMetadata metadata, Method method, Object[] args) throws Throwable {
        // Parameter type names in declaration order. For example, (String, int[]) gives
        // "java.lang.String" and "[I".
        String[] sigs = new String[method.getParameterTypes().length];
        for (int i = 0; i < sigs.length; i++) {
            sigs[i] = method.getParameterTypes()[i].getName();
        }
        // The invoke hook may prefill the request. The setters below then overwrite the method,
        // argument and target fields it set.
        SofaRequest request = processInvokeHook != null ? processInvokeHook.createSofaRequest(
            metadata, method, args) : new SofaRequest();
        request.setMethod(method);
        request.setMethodName(method.getName());
        request.setMethodArgs(args);
        request.setMethodArgSigs(sigs);
        request.setTargetServiceUniqueName(metadata.getUniqueName());
        request.setTargetAppName(metadata.getAppName());

        // the call's client trace context, which the invoke hook and the protocol tag before it is
        // sent; it names the calling application to the provider
        TracerFactory.getRpcTracer().clientStart().setCurrentApp(metadata.getAppName());
        SofaAddressContext context = processInvokeHook != null ? processInvokeHook
            .createAddressContext(metadata, method, method.getName(), null, args)
            : new SofaAddressContext();
        // The phase chain is where the call's addresses are filled in.
        if (phaseChain != null) {
            phaseChain.process(metadata, context, metadata.getUniqueName(), method.getName(), sigs,
                args);
        }
        // The hook sees the request and the addresses after the chain has run.
        if (processInvokeHook != null) {
            processInvokeHook.postPorcessAddress(request, context, metadata);
        }
        // Only the first address is used. With none, the metadata's test URL is used instead.
        String address = context.getAddresses().isEmpty() ? metadata.getTestUrl() : context
            .getAddresses().get(0).toString();
        // A null, empty or whitespace-only address fails the call before anything is sent.
        if (address == null || address.trim().isEmpty()) {
            throw new SofaRpcException("no address for " + metadata.getUniqueName());
        }
        RpcUrl url = new RpcUrl(address);
        RPCProtocolService xfire = protocols.get("XFIRE");
        // XFIRE is used only when it is both imported and registered. Its result is returned
        // without unwrapping a SofaResponse.
        if (metadata.getImporters().containsKey("XFIRE") && xfire != null) {
            return xfire.invoke(request, metadata, url, null, null);
        }
        // Every other call, including one that imports XFIRE when XFIRE is not registered, goes
        // through "DEFAULT".
        RPCProtocolService tr = protocols.get("DEFAULT");
        if (tr == null) {
            throw new SofaRpcException("no TR protocol for " + metadata.getUniqueName());
        }
        // The value is upper-cased with Locale.ENGLISH, so matching is case-insensitive whatever
        // the default locale. A name that matches no SerializeType constant makes valueOf throw
        // IllegalArgumentException.
        String serialize = metadata.getProperty("serializeType");
        SofaResponse response = (SofaResponse) tr.invoke(request, metadata, url,
            serialize == null ? null : SerializeType.valueOf(serialize.toUpperCase(Locale.ENGLISH)),
            null);
        // A transport-level error becomes a SofaRpcException carrying the response's message.
        if (response.isError()) {
            throw new SofaRpcException(response.getErrorMsg());
        }
        Object appResponse = response.getAppResponse();
        // An exception from the provider's application code is rethrown as it is, so the proxy's
        // caller sees the original type.
        if (appResponse instanceof Throwable) {
            throw (Throwable) appResponse;
        }
        return appResponse;
    }

    /**
     * Identity semantics: equals is true only for the same proxy instance, and hashCode is the
     * identity hash. Any other Object method returns a text naming the service.
     */
    private static Object invokeObjectMethod(Object proxy, Method method, Object[] args,
                                             ServiceMetadata metadata) {
        if ("equals".equals(method.getName())) {
            return proxy == args[0];
        }
        if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(proxy);
        }
        return "consumer of " + metadata.getUniqueName();
    }
}
