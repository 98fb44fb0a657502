/*
 * Adapts web-service bindings to the RPC layer. Publishing and unpublishing go through the parent
 * adapter only when web services are switched on for the application. The two create methods turn
 * binding parameters into consumer and provider metadata. Consumer metadata gets optional HTTP and
 * connection settings, a bounded address wait time, a latch handed back to the binding, and the
 * filter and listener objects. Provider metadata gets a port chosen from the configured core_port
 * list, a fixed timeout property and optional timeouts.
 */
package com.alipay.sofa.rpc.integration.binding.ws;

import com.alipay.sofa.rpc.api.binding.xfire.WsBinding;
import com.alipay.sofa.rpc.api.binding.xfire.WsBindingParam;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.integration.binding.AlipayRpcBindingAdapter;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.service.api.ServiceListener;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;

import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;

/**
 * General understanding of binding adapter: depending on the binding configuration declared in the
 * contract and configuration text files, and binding-related system environment status, to convert
 * contract-related configurations into opening the required services.
 * 
 */
public class WsBindingAdapter extends AlipayRpcBindingAdapter<WsBinding> {

    /**
     * Logger used when web services are off and when an address wait time falls outside the
     * allowed range.
     */
    private static final Log LOGGER = LogFactory.getLog(WsBindingAdapter.class);

    /**
     * When web services are off, the parent pre-step is skipped and checkWsOpen logs the skipped
     * interface.
     */
    @Override
    public void preOutBinding(Object contract, WsBinding binding, Object target,
                              SofaRuntimeContext sofaRuntimeContext) {

        boolean wsOpen = checkWsOpen(contract, sofaRuntimeContext);
        if (wsOpen) {
            super.preOutBinding(contract, binding, target, sofaRuntimeContext);
        }
    }

    /**
     * When web services are off, this returns Boolean.FALSE instead of calling the parent.
     */
    @Override
    public Object outBinding(Object contract, WsBinding binding, Object target,
                             SofaRuntimeContext sofaRuntimeContext) {

        boolean wsOpen = checkWsOpen(contract, sofaRuntimeContext);
        if (wsOpen) {
            return super.outBinding(contract, binding, target, sofaRuntimeContext);
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 检查ws是否打开
     * @param contract
     * @param sofaRuntimeContext
     * @return
     */
    private boolean checkWsOpen(Object contract, SofaRuntimeContext sofaRuntimeContext) {
        //是否开启Ws
        boolean wsOpen = AlipayConfigUtil.isWsOpen(sofaRuntimeContext.getAppName());

        // When web services are off, builds a label for the log: the interface class name, plus
        // ":" and the unique id when one is set. For example, com.example.Foo with id v1 gives
        // "com.example.Foo:v1". A non-Contract argument logs a null name.
        if (!wsOpen) {
            String interfaceName = null;
            if (contract instanceof Contract) {
                interfaceName = ((Contract) contract).getInterfaceType().getName();
                String uniqueId = ((Contract) contract).getUniqueId();
                interfaceName = Strings.isNullOrEmpty(uniqueId) ? interfaceName : interfaceName + ":"
                                                                                  + uniqueId;
            }
            LOGGER.i(sofaRuntimeContext.getAppName(), AlipayLogCodes.WARN_WS_PUB_OFF,
                interfaceName);
            // false makes both out-binding steps skip the parent call.
            return false;
        }

        return true;
    }

    @Override
    public void preUnoutBinding(Object contract, WsBinding binding, Object target,
                                SofaRuntimeContext sofaRuntimeContext) {

        // The unpublish steps read the same switch directly, so they skip silently, without the
        // log line that checkWsOpen writes.
        if (!AlipayConfigUtil.isWsOpen(sofaRuntimeContext.getAppName())) {
            return;
        }

        super.preUnoutBinding(contract, binding, target, sofaRuntimeContext);
    }

    @Override
    public void postUnoutBinding(Object contract, WsBinding binding, Object target,
                                 SofaRuntimeContext sofaRuntimeContext) {

        if (!AlipayConfigUtil.isWsOpen(sofaRuntimeContext.getAppName())) {
            return;
        }

        super.postUnoutBinding(contract, binding, target, sofaRuntimeContext);
    }

    /**
     * fetch binding type of the adapter
     *
     * @return BindingType of the adapter
     */
    public BindingType getBindingType() {
        return WsBinding.WS_BINDING_TYPE;
    }

    /**
     * fetch binding class of the adapter
     *
     * @return Binding class that  binding adapter  generate
     */
    public Class<WsBinding> getBindingClass() {
        return WsBinding.class;
    }

    /**
     * @see com.alipay.sofa.rpc.integration.binding.AlipayRpcBindingAdapter#createConsumerMetadata(java.lang.Object, com.alipay.sofa.rpc.api.binding.RpcBinding, com.alipay.sofa.runtime.spi.component.SofaRuntimeContext)
     */
    @Override
    protected ServiceMetadata createConsumerMetadata(Object contract, WsBinding binding,
                                                     SofaRuntimeContext sofaRuntimeContext) {

        // Starts from the common reference metadata and casts it to the extended metadata type.
        // The parameter is cast to WsBindingParam and the contract to Contract, so any other type
        // throws ClassCastException.
        SofaServiceMetadata metadata = (SofaServiceMetadata) this.createCommonReferenceMetadata(
            (Contract) contract, binding, sofaRuntimeContext);

        WsBindingParam bindingParam = (WsBindingParam) binding.getParam();
        // This HTTP setting and the connection settings below are each copied as a string property
        // only when non-empty; an empty value adds no property.
        if (!Strings.isNullOrEmpty(bindingParam.getRetryCount())) {
            metadata.addProperty("http.retry.count", bindingParam.getRetryCount());
        }

        if (!Strings.isNullOrEmpty(bindingParam.getHttpConnectionTimeout())) {
            metadata.addProperty("http.connection.timeout",
                bindingParam.getHttpConnectionTimeout());
        }

        if (!Strings.isNullOrEmpty(bindingParam.getHttpConnectionManagerTimeout())) {
            metadata.addProperty("http.connection.manager.timeout",
                bindingParam.getHttpConnectionManagerTimeout());
        }

        if (!Strings.isNullOrEmpty(bindingParam.getMaxConnPerHost())) {
            metadata.addProperty("max.connections.per.host",
                bindingParam.getMaxConnPerHost());
        }

        if (!Strings.isNullOrEmpty(bindingParam.getMaxTotalConnections())) {
            metadata.addProperty("max.total.connections",
                bindingParam.getMaxTotalConnections());
        }

        // The binding's own HTTP timeout wins. Otherwise the contract's "timeout" property is
        // used, and with neither, no http.timeout property is set.
        if (!Strings.isNullOrEmpty(bindingParam.getHttpTimeout())) {
            metadata.addProperty("http.timeout", bindingParam.getHttpTimeout());
        } else if (!Strings.isNullOrEmpty(((Contract) contract).getProperty("timeout"))) {
            metadata.addProperty("http.timeout", String
                .valueOf(((Contract) contract).getProperty("timeout")));
        }

        if (!Strings.isNullOrEmpty(bindingParam.getCompatibleServiceUrl())) {
            metadata.addProperty("sofa.service.binding.ws.compatibleServiceUrl",
                bindingParam.getCompatibleServiceUrl());
        }

        if (!Strings.isNullOrEmpty(bindingParam.getCompatibleWSDLPort())) {
            metadata.addProperty("sofa.service.binding.ws.compatibleWSDLPort",
                bindingParam.getCompatibleWSDLPort());
        }

        if (!Strings.isNullOrEmpty(bindingParam.getPort())) {
            metadata.addProperty("sofa.service.binding.ws.core.port", bindingParam.getPort());
        }
        //set the longest waiting time base on binding param in the xml
        if (bindingParam.getAddressWaitTime() >= 0
            && bindingParam.getAddressWaitTime() <= ConfigUtil.getMaxAddressWaitTime()) {
            // Wait times from 0 up to the configured maximum are kept; anything outside that range
            // is replaced by the maximum and a warning is logged. With a maximum of 1000, 500 is
            // kept, while -1 and 2000 both become 1000.
            metadata.setAddressWaitTime(bindingParam.getAddressWaitTime());
        } else {
            // set to the configured max waiting time
            metadata.setAddressWaitTime(ConfigUtil.getMaxAddressWaitTime());
            LOGGER.w(sofaRuntimeContext.getAppName(), "01101",
                ((Contract) contract).getInterfaceType(), ConfigUtil.getMaxAddressWaitTime());
        }

        // Registers the web-service importer with empty properties.
        metadata.addImporter("xfire", new Properties());

        //override types
        String overrideTypes = bindingParam.getOverrideTypes();
        if (!Strings.isNullOrEmpty(overrideTypes)) {
            metadata.addProperty("overrideTypesList", overrideTypes);
        }

        //set the count down latch for address wait time
        binding.setCountDownLatch(metadata.getAddressWaitCountDownLatch());

        // No null check is made on the filter or the listener. The listener must implement
        // ServiceListener, or the cast throws.
        Object addressFilter = bindingParam.getAddressFilter();
        //for client address filter
        metadata.setAddressFilter(addressFilter);

        Object listener = bindingParam.getServiceListener();
        //for service listener
        metadata.setServiceListener((ServiceListener) listener);

        metadata.setTimeoutInMultiple(bindingParam.isTimeoutInMultiple());
        return metadata;
    }

    /**
     * @see com.alipay.sofa.rpc.integration.binding.AlipayRpcBindingAdapter#createProviderMetadata(java.lang.Object, com.alipay.sofa.rpc.api.binding.RpcBinding, com.alipay.sofa.runtime.spi.component.SofaRuntimeContext, java.lang.Object)
     */
    @Override
    protected ServiceMetadata createProviderMetadata(Object contract, WsBinding binding,
                                                     SofaRuntimeContext runtimeContext, Object target) {

        // Starts from the common service metadata; the binding parameter must be a WsBindingParam.
        SofaServiceMetadata metadata = (SofaServiceMetadata) createCommonServiceMetadata(
            (Contract) contract, binding, runtimeContext);
        WsBindingParam xfireBindingParam = (WsBindingParam) binding.getParam();
        if (!Strings.isNullOrEmpty(xfireBindingParam.getCompatibleServiceUrl())) {
            metadata.addProperty("sofa.service.binding.ws.compatibleServiceUrl",
                xfireBindingParam.getCompatibleServiceUrl());
        }
        // Every provider gets a fixed "_TIMEOUT" of "3000", independent of the optional
        // http.timeout added below.
        metadata.addProperty("_TIMEOUT", "3000");

        //override types
        String overrideTypes = xfireBindingParam.getOverrideTypes();
        if (!Strings.isNullOrEmpty(overrideTypes)) {
            metadata.addProperty("overrideTypesList", overrideTypes);
        }

        // Stores the object that serves calls on the metadata.
        metadata.setTarget(target);

        // The exporter is registered before the port step below, which writes the chosen port into
        // the exporter's properties.
        metadata.addExporter("xfire", new Properties());

        // sofa层面判断端口是否未在用户定义的端口范围内
        String[] ports = SofaRuntimeAdapter.getFrameworkProperty("core_port",
            String.valueOf(AlipayConfigUtil.getWSServerPort())).split(",");

        // An explicit port must match one of the comma-separated core_port entries exactly as a
        // string. For example, with core_port "8080,8081", "8081" is accepted, while "9090" or "
        // 8081" throws. Without an explicit port, the first listed entry is used, which is the WS
        // server's port (rpc_ws_port, else 8080) when core_port is unset.
        if (!Strings.isNullOrEmpty(xfireBindingParam.getPort())) {
            // An unlisted explicit port throws here, so no metadata is returned and the service is
            // not published.
            if (!ArrayUtils.contains(ports, xfireBindingParam.getPort())) {
                throw new RuntimeException(
                    "发布ws服务时指定的端口并不在core_port中，请设置正确的端口，如果没有指定core_port，默认会发布到8080端口上");
            }

            metadata.addProperty("sofa.service.binding.ws.core.port", xfireBindingParam.getPort());
            ((Properties) metadata.getExporters().get("XFIRE")).setProperty("port",
                xfireBindingParam.getPort());

        } else {
            // split always returns at least one element (an empty string gives [""]), so ports[0]
            // exists whenever the property value is a string.
            metadata.addProperty("sofa.service.binding.ws.core.port", ports[0]);
            ((Properties) metadata.getExporters().get("XFIRE")).setProperty("port", ports[0]);
        }

        // Add http timeout config
        if (!Strings.isNullOrEmpty(xfireBindingParam.getHttpTimeout())) {
            // The provider's http.timeout comes only from the binding. Unlike the consumer side,
            // there is no fallback to the contract timeout.
            metadata.addProperty("http.timeout", xfireBindingParam.getHttpTimeout());
        }

        // Add elastic proxy timeout config
        if (!Strings.isNullOrEmpty(xfireBindingParam.getElasticProxyTimeout())) {
            metadata.addProperty("elastic.proxy.timeout",
                xfireBindingParam.getElasticProxyTimeout());
        }

        // Copies the cloud-only publish flag, as the TR service-side post-processing also does.
        metadata.setOnlyPublishInCloud(xfireBindingParam.isOnlyPublishInCloud());
        return metadata;
    }

}
