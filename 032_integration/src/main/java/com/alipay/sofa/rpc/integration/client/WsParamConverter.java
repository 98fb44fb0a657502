/*
 * Turns a WSBindingParameter into a WsBindingParam by copying retry, HTTP timeout,
 * connection-pool, VIP, service URL, port, filter and listener settings one setter at a time.
 * getBindingType returns BindingType.ws, naming the binding kind this converter serves.
 */
package com.alipay.sofa.rpc.integration.client;

import com.alipay.sofa.rpc.api.binding.xfire.WsBindingParam;
import com.alipay.sofa.runtime.alipaycomp.spi.service.ParamConverter;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.service.api.BindingType;
import com.alipay.sofa.service.api.client.WSBindingParameter;

/**
 * Converts a WS binding parameter into a {@link WsBindingParam}.
 */
public class WsParamConverter implements ParamConverter<WSBindingParameter> {

    @Override
    public BindingParam convert(WSBindingParameter wsBindingParameter) {
        // A new target is created for each call, and the source object is only read.
        WsBindingParam wsBindingParam = new WsBindingParam();
        wsBindingParam.setRetryCount(wsBindingParameter.getRetryCount());
        wsBindingParam.setHttpTimeout(wsBindingParameter.getHttpTimeout());
        wsBindingParam.setHttpConnectionTimeout(wsBindingParameter.getHttpConnectionTimeout());
        wsBindingParam.setHttpConnectionManagerTimeout(wsBindingParameter
            .getHttpConnectionManagerTimeout());
        // The names differ here: the source's max connections per host goes into the target's
        // max-conn-per-host field.
        wsBindingParam.setMaxConnPerHost(wsBindingParameter.getMaxConnectionsPerHost());
        wsBindingParam.setMaxTotalConnections(wsBindingParameter.getMaxTotalConnections());
        // The source's compatible VIP URL becomes the target's VIP URL, alongside the enforce and
        // only flags.
        wsBindingParam.setVipUrl(wsBindingParameter.getCompatibleVIPUrl());
        wsBindingParam.setVipEnforce(wsBindingParameter.isVip_enforce());
        wsBindingParam.setVipOnly(wsBindingParameter.isVip_only());
        wsBindingParam.setCompatibleServiceUrl(wsBindingParameter.getCompatibleServiceUrl());
        wsBindingParam.setPort(wsBindingParameter.getPort());
        wsBindingParam.setTestUrl(wsBindingParameter.getTestURL());
        wsBindingParam.setAddressFilter(wsBindingParameter.getAddressFilter());
        wsBindingParam.setServiceListener(wsBindingParameter.getServiceListener());
        wsBindingParam.setElasticProxyTimeout(wsBindingParameter.getElasticProxyTimeout());
        wsBindingParam.setTimeoutInMultiple(wsBindingParameter.isTimeoutInMultiple());

        // The zp-only flag is the last field copied. The result carries no per-method settings,
        // unlike the TR conversion.
        wsBindingParam.setZpOnly(wsBindingParameter.isZp_only());
        return wsBindingParam;
    }

    public BindingType getBindingType() {
        return BindingType.ws;
    }
}
