/*
 * Adapts RPC bindings to the runtime's binding lifecycle. For publishing, preOutBinding asks the
 * judgment hook, records its verdict under the contract's unique name and registers provider
 * metadata with the process service. outBinding then reuses that verdict and calls provide with
 * metadata looked up from the data store. For referencing, inBinding builds consumer metadata,
 * caches it per binding and consumes it, and unInBinding uses that cache to unconsume. Subclasses
 * supply the metadata, and the protected helpers here fill in interface, app, id, group, version,
 * zone routes, filter chain and registries. The process service is fetched lazily from the Guice
 * injector.
 */
package com.alipay.sofa.rpc.integration.binding;

import com.alipay.sofa.rpc.api.binding.AlipayRpcBindingParam;
import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.filter.RpcFilterChain;
import com.alipay.sofa.rpc.core.filter.RpcFilterChainBuild;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.util.ConcurrentHashSet;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterJudgmentHook;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.process.ProcessService;
import com.alipay.sofa.rpc.registry.ComponentPublishService;
import com.alipay.sofa.rpc.remoting.ws.impl.XFireJettyProviderServer;
import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.api.ZoneClientHolder;
import com.alipay.zoneclient.zoneapi.core.DefaultZoneRouteParser;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AlipayRpcBindingAdapter<T extends RpcBinding> implements
                                                                   BindingAdapter<T> {

    /**
     * Not injected: initProcessService fills it on first use of getProcessService.
     */
    private ProcessService component;

    /**
     * Consulted before publishing and before referencing; a false answer stops the binding.
     */
    @Inject
    private BindingAdapterJudgmentHook<RpcBinding, SofaRuntimeContext> bindingAdapterJudgmentHook;

    @Inject(optional = true)
    private ComponentPublishService                                    componentPublishService;

    /**
     * Publish verdict per unique name (interface:version[:uniqueId]). preOutBinding writes it and
     * judgeBinding reads it, so the hook need not run twice.
     */
    protected Map<String, Boolean>                                     bindingAdapterJudgmentMap   = new ConcurrentHashMap<String, Boolean>(
                                                                                                       256);

    /**
     * Unique names whose app the publish service says needs no interface publishing. When
     * outBinding finds no stored metadata for one of these, it returns FALSE instead of throwing.
     */
    protected Set<String>                                              notNeedPublishServiceSet    = new ConcurrentHashSet<String>();

    @Inject
    private DataStoreService                                           dataStoreService;

    /**
     * Consumer metadata per binding object, from inBinding until a successful unInBinding. It is
     * keyed by the binding itself, so lookups depend on the binding's equals and hashCode.
     */
    protected ConcurrentHashMap<T, ServiceMetadata>                    bindingServiceMetadataMap   = new ConcurrentHashMap<T, ServiceMetadata>(
                                                                                                       256);

    @Override
    public void preOutBinding(Object contract, T binding, Object target,
                              SofaRuntimeContext sofaRuntimeContext) {
        // For example, a contract for com.foo.Bar with no unique id and no version property yields
        // com.foo.Bar:1.0.
        String uniqueName = getUniqueName((Contract) contract);
        if ((null != bindingAdapterJudgmentHook)
            && !bindingAdapterJudgmentHook.outBindingJudgment(contract, binding, target,
                sofaRuntimeContext)) {
            // FALSE is recorded before returning, so outBinding later skips this service without
            // asking the hook again.
            bindingAdapterJudgmentMap.put(uniqueName, Boolean.FALSE);
            return;
        }
        bindingAdapterJudgmentMap.put(uniqueName, Boolean.TRUE);
        ServiceMetadata metadata = createProviderMetadata(contract, binding, sofaRuntimeContext,
            target);
        try {
            // Registration here is what outBinding's provide call builds on. Any exception,
            // including one from needPublishInterface, is wrapped with the same log code.
            getProcessService().registerProvider(metadata);
            // The publish service is an optional injection and may be absent, in which case no
            // name is ever marked as not needing publishing.
            if (null != componentPublishService
                && (!componentPublishService.needPublishInterface(metadata.getAppName().trim()))) {
                notNeedPublishServiceSet.add(uniqueName);
            }
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02104"), e);
        }
    }

    @Override
    public Object outBinding(Object contract, T binding, Object target,
                             SofaRuntimeContext sofaRuntimeContext) {
        boolean judgeBinding = judgeBinding(contract, binding, target, sofaRuntimeContext);
        if (!judgeBinding) {
            return Boolean.FALSE;
        }
        String uniqueName = getUniqueName((Contract) contract);
        // Metadata comes from the data store under the same unique name, not from the object built
        // in preOutBinding.
        ServiceMetadata metadata = getServiceMetadata(uniqueName);
        if (metadata == null) {
            // Missing metadata is only acceptable for names preOutBinding marked as not needing
            // publishing; otherwise it is an error naming the service.
            if (notNeedPublishServiceSet.contains(uniqueName)) {
                return Boolean.FALSE;
            } else {
                throw new ServiceRuntimeException(LogCodes.getLog("00304", uniqueName));
            }
        }
        try {
            getProcessService().provide(metadata);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02104"), e);
        }
        return Boolean.TRUE;
    }

    /**
     * A cached verdict wins. If preOutBinding never ran for this name, the hook is asked again,
     * but the answer is not cached. With no hook, publishing is allowed.
     */
    private boolean judgeBinding(Object contract, T binding, Object target,
                                 SofaRuntimeContext sofaRuntimeContext) {
        String uniqueName = getUniqueName((Contract) contract);
        Boolean result = bindingAdapterJudgmentMap.get(uniqueName);
        if (result != null) {
            return result.booleanValue();
        } else {
            if ((null != bindingAdapterJudgmentHook)
                && !bindingAdapterJudgmentHook.outBindingJudgment(contract, binding, target,
                    sofaRuntimeContext)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public void preUnoutBinding(Object contract, T binding, Object target,
                                SofaRuntimeContext sofaRuntimeContext) {
        // Metadata is rebuilt from the contract rather than reused; the dynamic-module flag is
        // passed so the process service can treat module unloading differently.
        ServiceMetadata metadata = createProviderMetadata(contract, binding, sofaRuntimeContext,
            target);
        try {
            boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
            getProcessService().preUnProvide(metadata, isDynamicModule);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02105"), e);
        }
    }

    @Override
    public void postUnoutBinding(Object contract, T binding, Object target,
                                 SofaRuntimeContext sofaRuntimeContext) {
        ServiceMetadata metadata = createProviderMetadata(contract, binding, sofaRuntimeContext,
            target);
        try {
            boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
            getProcessService().postUnProvide(metadata, isDynamicModule);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02106"), e);
        }
    }

    @Override
    public Object inBinding(Object contract, T binding, SofaRuntimeContext sofaRuntimeContext) {
        // A rejected reference returns null and caches nothing, so a later unInBinding finds no
        // metadata and does nothing.
        if (!bindingAdapterJudgmentHook.inBindingJudgment(contract, binding, sofaRuntimeContext)) {
            return null;
        }
        ServiceMetadata metadata = createConsumerMetadata(contract, binding, sofaRuntimeContext);
        // Cached before consume, so the metadata is available to unInBinding for this binding.
        bindingServiceMetadataMap.put(binding, metadata);
        try {
            return getProcessService().consume(metadata);
        } catch (Exception e) {
            throw new ServiceRuntimeException(LogCodes.getLog("02103"), e);
        }
    }

    @Override
    public void unInBinding(Object contract, T binding, SofaRuntimeContext sofaRuntimeContext) {
        // A binding that was never referenced, or was rejected by the hook, has no entry and is
        // skipped.
        ServiceMetadata metadata = bindingServiceMetadataMap.get(binding);
        if (metadata != null) {
            try {
                boolean isDynamicModule = sofaRuntimeContext.isDynamicModule();
                getProcessService().unConsume(metadata, isDynamicModule);
                // Removed only after unConsume returns, so a failed unConsume leaves the entry in
                // place.
                bindingServiceMetadataMap.remove(binding);
            } catch (Exception e) {
                throw new ServiceRuntimeException(
                    LogCodes.getLog("02424"), e);
            }
        }
    }

    /**
     * 创建消费者描述对象
     * @param contract
     * @param binding
     * @param runtimeContext
     * @return
     */
    protected abstract ServiceMetadata createConsumerMetadata(Object contract, T binding,
                                                              SofaRuntimeContext runtimeContext);

    /**
     * 创建服务提供者描述对象
     * @param contract
     * @param binding
     * @param runtimeContext
     * @param target
     * @return
     */
    protected abstract ServiceMetadata createProviderMetadata(Object contract, T binding,
                                                              SofaRuntimeContext runtimeContext,
                                                              Object target);

    /**
     * Checks for null both outside and inside the lock, so only the first caller fetches the
     * instance from the injector.
     */
    private void initProcessService() {
        if (component == null) {
            synchronized (this) {
                if (component == null) {
                    Injector injector = GuiceSingleton.getGuice();
                    component = injector.getInstance(ProcessService.class);
                }
            }
        }
    }

    protected ProcessService getProcessService() {
        initProcessService();
        return component;
    }

    /**
     * Builds reference-side metadata. The binding param is cast to AlipayRpcBindingParam, so
     * bindings must carry that type. VIP flags are always copied, while the VIP and test URLs are
     * copied only when non-empty.
     */
    protected ServiceMetadata createCommonReferenceMetadata(Contract contract, T binding,
                                                            SofaRuntimeContext runtimeContext) {
        SofaServiceMetadata metadata = (SofaServiceMetadata) createCommonRpcMetadata(contract,
            runtimeContext);

        AlipayRpcBindingParam rpcBindingParamExt = (AlipayRpcBindingParam) binding.getParam();
        metadata.setVipOnly(rpcBindingParamExt.isVipOnly());
        metadata.setVipEnforce(rpcBindingParamExt.isVipEnforce());
        if (!Strings.isNullOrEmpty(rpcBindingParamExt.getVipUrl())) {
            metadata.setVipUrl(rpcBindingParamExt.getVipUrl());
        }
        if (!Strings.isNullOrEmpty(binding.getParam().getTestUrl())) {
            metadata.setTestUrl(binding.getParam().getTestUrl());
        }

        // Zone routes are parsed only in zone mode and only when the metadata is not zone-only.
        if (metadata.isZpOnly() == false && ZoneClientHolder.isZoneMode()) {
            metadata.setZoneRouteMap(DefaultZoneRouteParser.parseZoneRoute(metadata.getAppName(),
                metadata.getIfClazz()));
        }
        if (binding.getSofaFilterConfig() != null) {
            // The same service filter-chain builder is used here for references.
            RpcFilterChain rpcFilterChain = RpcFilterChainBuild.buildRpcServiceChain(binding
                .getSofaFilterConfig());
            metadata.setRpcFilterChain(rpcFilterChain);
        }
        if (binding.getRpcRegistries() != null) {
            metadata.setRpcRegistries(binding.getRpcRegistries());
        }
        return metadata;
    }

    /**
     * Builds provider-side metadata on top of the common fields, adding a fixed sofa_version
     * property and, when the local zone is known, a zone property.
     */
    protected ServiceMetadata createCommonServiceMetadata(Contract contract, T binding,
                                                          SofaRuntimeContext runtimeContext) {
        ServiceMetadata metadata = createCommonRpcMetadata(contract, runtimeContext);
        String appName = runtimeContext.getAppName();
        metadata.addProperty("app_name", appName);
        // Unlike createCommonRpcMetadata, which skips empty ids, this sets the contract's unique
        // id unconditionally.
        metadata.setUniqueId(contract.getUniqueId());
        metadata.addProperty("sofa_version", "4.0.0");
        if (!Strings.isNullOrEmpty(ZoneClientHolder.self_zone)) {
            metadata.addProperty("zone", ZoneClientHolder.self_zone);
        }
        // createCommonRpcMetadata always returns SofaServiceMetadata, so in zone mode the route
        // map is always set; unlike the reference side, there is no zone-only check.
        if (ZoneClientHolder.isZoneMode() && metadata instanceof SofaServiceMetadata) {
            SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) metadata;
            sofaServiceMetadata.setZoneRouteMap(DefaultZoneRouteParser.parseZoneRoute(appName,
                metadata.getIfClazz()));
        }
        if (binding.getSofaFilterConfig() != null) {
            RpcFilterChain rpcFilterChain = RpcFilterChainBuild.buildRpcServiceChain(binding
                .getSofaFilterConfig());
            metadata.setRpcFilterChain(rpcFilterChain);
        }
        if (binding.getRpcRegistries() != null) {
            metadata.setRpcRegistries(binding.getRpcRegistries());
        }
        return metadata;
    }

    /**
     * Fills the fields shared by both sides: interface name and class, app name and class loader,
     * interface mode, and app_name. Unique id, group and version are set only when non-empty.
     */
    private ServiceMetadata createCommonRpcMetadata(Contract contract,
                                                    SofaRuntimeContext runtimeContext) {
        SofaServiceMetadata metadata = new SofaServiceMetadata();
        // The contract's interface type must be a Class, because its name and the class itself are
        // both stored.
        Class interfaceType = (Class) contract.getInterfaceType();
        metadata.setInterfaceName(interfaceType.getName());
        metadata.setIfClazz(interfaceType);

        String appName = runtimeContext.getAppName();
        metadata.setAppName(appName);
        metadata.setAppClassLoader(runtimeContext.getAppClassLoader());
        metadata.addProperty("sofa.service.interface.mode", contract
            .getInterfaceMode().name());
        metadata.addProperty("app_name", appName);
        String uniqueId = (contract).getUniqueId();
        if (!Strings.isNullOrEmpty(uniqueId)) {
            metadata.setUniqueId(uniqueId);
        }
        if (!Strings.isNullOrEmpty(contract.getProperty("group"))) {
            metadata.setGroup(contract.getProperty("group"));
        }
        if (!Strings.isNullOrEmpty(contract.getProperty("version"))) {
            metadata.setVersion(contract.getProperty("version"));
        }
        return metadata;
    }

    /**
     * Reads the metadata map that the web-service component keeps in the data store. It returns
     * null when that map or the entry for this name is absent.
     */
    public ServiceMetadata getServiceMetadata(String uniqueName) {
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
            .get(XFireJettyProviderServer.COMPONENT_NAME_WS, "_metadatasWS");
        if (metadatas == null) {
            return null;
        }
        return metadatas.get(uniqueName);
    }

    /**
     * Produces interfaceName:version[:uniqueId], with version defaulting to 1.0. For example, a.B
     * with version 2.0 and unique id x gives a.B:2.0:x; with neither set, it gives a.B:1.0.
     */
    private String getUniqueName(Contract contract) {
        String uniqueId = "";
        String version = ":1.0";
        if (!Strings.isNullOrEmpty(contract.getUniqueId())) {
            uniqueId = ":" + contract.getUniqueId();
        }
        if (!Strings.isNullOrEmpty(contract.getProperty("version"))) {
            version = ":" + contract.getProperty("version");
        }
        return new StringBuffer((contract.getInterfaceType()).getName()).append(version)
            .append(uniqueId).toString();
    }

}
