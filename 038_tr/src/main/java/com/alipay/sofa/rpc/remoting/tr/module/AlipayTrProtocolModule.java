/*
 * Guice module that wires the TR remoting layer. It registers the default protocol service, the
 * invoke wrappers, the request and response serialization wrappers, the server-side request
 * processors, the process and request hooks, the connection holder and the serializer cache
 * cleaners. replacedTarget declares it the replacement for TrProtocolModule. Every wrapper except
 * the reliable one builds its invoke component around the injected TrConnectionHolder, whose class
 * configure picks from the rpc_tr_connection_holder property.
 */
package com.alipay.sofa.rpc.remoting.tr.module;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.core.module.RpcReplaceModule;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.process.ProcessHookService;
import com.alipay.sofa.rpc.remoting.spi.ConnectionHolder;
import com.alipay.sofa.rpc.remoting.spi.InvokeService;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;
import com.alipay.sofa.rpc.remoting.tr.StatefulConnectionHolder;
import com.alipay.sofa.rpc.remoting.tr.StatelessConnectionHolder;
import com.alipay.sofa.rpc.remoting.tr.TrConnectionHolder;
import com.alipay.sofa.rpc.remoting.tr.codec.HSFRequestSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.codec.HSFResponseSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.codec.HSFSerializerFactorySerializerCacheCleaner;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaRequestSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaResponseSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.codec.SofaSerializerFactorySerializerCacheCleaner;
import com.alipay.sofa.rpc.remoting.tr.codec.TrSerializationWrapper;
import com.alipay.sofa.rpc.remoting.tr.invoke.AbstractInvokeService;
import com.alipay.sofa.rpc.remoting.tr.invoke.AlipayCallbackInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.AlipayFutureInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.AlipayOnewayInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.AlipaySyncInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.invoke.InvokeWrapper;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayHSFRequestProcessor;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayProxyRequestHook;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayRpcProcessorHook;
import com.alipay.sofa.rpc.remoting.tr.process.AlipayTrProcessor;
import com.alipay.sofa.rpc.remoting.tr.protocol.TBRemotingRPCProtocolComponent;
import com.alipay.sofa.rpc.remoting.tr.reliable.ReliableInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.reliable.SupportReliableRPCProcessHookComponent;
import com.alipay.sofa.rpc.remoting.tr.server.BoltProcessor;
import com.alipay.sofa.rpc.remoting.tr.server.ProxyRequestHook;
import com.alipay.sofa.rpc.remoting.tr.server.RpcProcessorHook;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

public class AlipayTrProtocolModule extends RpcModule implements RpcReplaceModule {

    @Override
    protected void configure() {
        MapBinder<String, RPCProtocolService> bindingAdapter = MapBinder.newMapBinder(binder(),
            String.class, RPCProtocolService.class);
        // Puts TBRemotingRPCProtocolComponent under the key DEFAULT in the injected Map<String,
        // RPCProtocolService>; other modules can add more keys to the same map.
        bindingAdapter.addBinding("DEFAULT").to(TBRemotingRPCProtocolComponent.class);

        // InvokeService
        binder().bind(InvokeService.class).annotatedWith(
                Names.named(ReliableInvokeWrapper.INVOKESERVICE_NAMED_VALUE)).to(
                ReliableInvokeComponent.class);

        // Each InvokeWrapper in this Guice set pairs an invoke-type code with a way to obtain an
        // InvokeService.
        Multibinder<InvokeWrapper> invokeBinder = Multibinder.newSetBinder(binder(),
            InvokeWrapper.class);
        invokeBinder.addBinding().to(SyncInvokeWrapper.class);
        invokeBinder.addBinding().to(CallbackInvokeWrapper.class);
        invokeBinder.addBinding().to(FutureInvokeWrapper.class);
        invokeBinder.addBinding().to(OnewayInvokeWrapper.class);
        // ReliableInvokeWrapper gets ReliableInvokeComponent through the named InvokeService
        // binding made just above; the other four wrappers build their components themselves.
        invokeBinder.addBinding().to(ReliableInvokeWrapper.class);

        // Sofa Serialization
        Multibinder<TrSerializationWrapper> serialBinder = Multibinder.newSetBinder(binder(),
            TrSerializationWrapper.class);
        // There are four serialization wrappers, one for requests and one for responses in each of
        // the HSF and Sofa formats.
        serialBinder.addBinding().to(HSFRequestSerializationWrapper.class);
        serialBinder.addBinding().to(HSFResponseSerializationWrapper.class);
        serialBinder.addBinding().to(SofaRequestSerializationWrapper.class);
        serialBinder.addBinding().to(SofaResponseSerializationWrapper.class);

        // Sofa Processor
        Multibinder<UserProcessor> serverProcessorBinder = Multibinder.newSetBinder(binder(),
            UserProcessor.class);
        // AlipayTrProcessor handles SofaHSFRequest and AlipayHSFRequestProcessor handles
        // HSFRequest, each keyed by the class name its interest() returns.
        serverProcessorBinder.addBinding().to(AlipayTrProcessor.class); //old request
        serverProcessorBinder.addBinding().to(AlipayHSFRequestProcessor.class); //new request
        serverProcessorBinder.addBinding().to(BoltProcessor.class); //bolt request

        // ProcessHookService
        Multibinder<ProcessHookService> processHookServiceBinder = Multibinder.newSetBinder(binder(),
            ProcessHookService.class);
        // Contributes the reliable-RPC hook to the set of ProcessHookService instances.
        processHookServiceBinder.addBinding().to(SupportReliableRPCProcessHookComponent.class);

        // RpcProcessorHook
        binder().bind(RpcProcessorHook.class).to(AlipayRpcProcessorHook.class);

        // ProxyRequestHook
        binder().bind(ProxyRequestHook.class).to(AlipayProxyRequestHook.class);

        MapBinder<String, ConnectionHolder> connectionHolderMapBinder = MapBinder.newMapBinder(
            binder(), String.class, ConnectionHolder.class);
        // The DEFAULT entry points at TrConnectionHolder instead of a concrete class, so it
        // follows whichever implementation the property check below binds. getPropertyConfig is
        // given true as its default, which selects StatefulConnectionHolder; false selects
        // StatelessConnectionHolder.
        connectionHolderMapBinder.addBinding("DEFAULT").to(TrConnectionHolder.class);

        // TrConnectionHolder
        if (ConfigUtil.getPropertyConfig("rpc_tr_connection_holder", true)) {
            // stateful connection
            binder().bind(TrConnectionHolder.class).to(StatefulConnectionHolder.class);
        } else {
            // stateless connection
            binder().bind(TrConnectionHolder.class).to(StatelessConnectionHolder.class);
        }

        // Registers one cache cleaner for the Sofa serializer factory and one for the HSF
        // serializer factory.
        Multibinder<RemotingCacheCleaner> serializerCacheCleanerMultibinder = Multibinder
            .newSetBinder(binder(), RemotingCacheCleaner.class);
        serializerCacheCleanerMultibinder.addBinding().to(SofaSerializerFactorySerializerCacheCleaner.class);
        serializerCacheCleanerMultibinder.addBinding().to(HSFSerializerFactorySerializerCacheCleaner.class);
    }

    /**
     * Names TrProtocolModule as the module this one stands in for under the RpcReplaceModule
     * contract.
     */
    @Override
    public Class<? extends AbstractModule> replacedTarget() {
        return TrProtocolModule.class;
    }

    /**
     * Builds a new AlipaySyncInvokeComponent on every getInvokeService call, so callers never
     * share a component. It uses the literal SYNC rather than an InvokeType code.
     * trConnectionHolder is field-injected, so a wrapper that Guice did not create would pass
     * null.
     */
    public static class SyncInvokeWrapper implements InvokeWrapper {

        @Inject
        private TrConnectionHolder trConnectionHolder;

        public String getInvokeType() {
            return "SYNC";
        }

        public InvokeService getInvokeService() {
            AbstractInvokeService component = new AlipaySyncInvokeComponent();
            component.setConnectionHolder(trConnectionHolder);
            return component;
        }
    }

    /**
     * Builds a new AlipayCallbackInvokeComponent per call and hands it both the DataStoreService
     * and the connection holder.
     */
    public static class CallbackInvokeWrapper implements InvokeWrapper {

        @Inject
        private TrConnectionHolder trConnectionHolder;
        @Inject
        private DataStoreService   dataStoreService;

        public String getInvokeType() {
            return InvokeType.CALLBACK.getCode();
        }

        public InvokeService getInvokeService() {
            AlipayCallbackInvokeComponent component = new AlipayCallbackInvokeComponent();
            component.setDataStoreService(dataStoreService);
            component.setConnectionHolder(trConnectionHolder);
            return component;
        }
    }

    /**
     * Builds a new AlipayFutureInvokeComponent per call around the shared connection holder.
     */
    public static class FutureInvokeWrapper implements InvokeWrapper {

        @Inject
        private TrConnectionHolder trConnectionHolder;

        public String getInvokeType() {
            return InvokeType.FUTURE.getCode();
        }

        public InvokeService getInvokeService() {
            AbstractInvokeService component = new AlipayFutureInvokeComponent();
            component.setConnectionHolder(trConnectionHolder);
            return component;
        }
    }

    /**
     * Builds a new AlipayOnewayInvokeComponent per call around the shared connection holder.
     */
    public static class OnewayInvokeWrapper implements InvokeWrapper {

        @Inject
        private TrConnectionHolder trConnectionHolder;

        public String getInvokeType() {
            return InvokeType.ONEWAY.getCode();
        }

        public InvokeService getInvokeService() {
            AbstractInvokeService component = new AlipayOnewayInvokeComponent();
            component.setConnectionHolder(trConnectionHolder);
            return component;
        }
    }

    /**
     * Unlike the other wrappers, returns the same injected instance on every call. Its type code
     * is the lowercase literal reliable.
     */
    public static class ReliableInvokeWrapper implements InvokeWrapper {

        /**
         * Must match the name the module binds ReliableInvokeComponent under, or the injection of
         * invokeService fails.
         */
        public static final String INVOKESERVICE_NAMED_VALUE = "reliable-invokeservice";

        public String getInvokeType() {
            return "reliable";
        }

        @Inject
        @Named(INVOKESERVICE_NAMED_VALUE)
        private InvokeService invokeService;

        public InvokeService getInvokeService() {
            return invokeService;
        }
    }
}
