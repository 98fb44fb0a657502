/*
 * Fills zone-routing attachments in the thread's RpcInternalContext before forwarding a consumer
 * call, but only when a ZoneAddressContext sits under _elastic_context. When a provider has
 * already been chosen, its info leads to the _Elastic flag, the uid attachments and a target zone
 * taken from the provider's zone static attribute. In zone mode the zone client fills in a missing
 * zone and resolves the idc and city names for both the target and the local zone.
 * EnterpriseConsumerTracerFilter reads several of these same keys as span tags.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.routeclient.IdcInfo;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;

/**
 * consumer special 拦截器
 *
 */
@Extension(value = "consumerSpecial", order = -9500)
@AutoActive(consumerSide = true)
public class EnterpriseConsumerSpecialFilter extends Filter {

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        // 客户端都需要加
        return true;   
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        RpcInternalContext rpcInternalContext = RpcInternalContext.getContext();
        ZoneAddressContext zoneAddressContext = (ZoneAddressContext) rpcInternalContext
            .getAttachment("_elastic_context");
        if (zoneAddressContext != null) {
            // Defaults are empty so that _targetIdc and _targetCity are written as "" when outside
            // zone mode or when no idc is found.
            String tidc = "";
            String tzone = "";
            String tcity = "";
            ProviderInfo targetURL = null;

            // 拷贝附件
            if (rpcInternalContext.getProviderInfo() != null) {
                targetURL = rpcInternalContext.getProviderInfo();

                // Outside zone mode, _Elastic is forced to "F" whatever the context says.
                if (!EnterpriseZoneClientHolder.isZoneMode()) {
                    rpcInternalContext.setAttachment("_Elastic", "F");
                } else {
                    rpcInternalContext.setAttachment("_Elastic",
                        zoneAddressContext.getIsElastic());
                }

                if (null != zoneAddressContext.getUid()) {
                    rpcInternalContext.setAttachment("_uid", zoneAddressContext.getUid());
                    rpcInternalContext.setAttachment("_zproxyUID",
                        zoneAddressContext.getUid());
                }

                // Extension point that runs after the uid attachments and before the proxy target
                // zone; it does nothing by default.
                fillElastic(request, rpcInternalContext);

                if (null != zoneAddressContext.getTargetZone()) {
                    rpcInternalContext.setAttachment("_zproxyTargetZone",
                        zoneAddressContext.getTargetZone());
                }
            }

            String appName = zoneAddressContext.getAppName();

            if (targetURL != null) {
                // The provider's zone static attribute may be null here, and the blank check below
                // covers that case.
                tzone = judgeZoneFromIp(targetURL);
            }

            if (EnterpriseZoneClientHolder.isZoneMode() && StringUtils.isBlank(tzone)) {
                // When the provider has no zone, an earlier _targetZone attachment is reused, and
                // this value may itself be null.
                tzone = (String) rpcInternalContext.getAttachment("_targetZone");
            }

            if (EnterpriseZoneClientHolder.isZoneMode()) {
                // The lookup can run with an empty or null zone; a null IdcInfo leaves tidc and
                // tcity empty.
                IdcInfo idc = EnterpriseZoneClientHolder.queryIdcInfo(appName, tzone);
                if (idc != null) {
                    tidc = idc.getName();
                    tcity = idc.cityIdcInfoGet().getName();
                }
            }

            // A null zone from the fallback is stored as "".
            rpcInternalContext.setAttachment("_targetZone", tzone != null ? tzone : "");
            rpcInternalContext.setAttachment("_targetIdc", tidc);
            rpcInternalContext.setAttachment("_targetCity", tcity);

            if (EnterpriseZoneClientHolder.isZoneMode()) {
                // Looks up the idc for this process's own zone so that the local side can be
                // tagged as well.
                IdcInfo idcInfo = EnterpriseZoneClientHolder.queryIdcInfo(appName,
                    EnterpriseZoneClientHolder.getSelfZone());
                if (null != idcInfo) {
                    rpcInternalContext.setAttachment("_currentIdc", idcInfo.getName());
                }
                rpcInternalContext.setAttachment("_currentZone",
                    EnterpriseZoneClientHolder.getSelfZone());
            }

        }
        return invoker.invoke(request);
    }

    /**
     * Empty by default; subclasses override it to add elastic-related data to the request or
     * context.
     */
    protected void fillElastic(SofaRequest request, RpcInternalContext rpcInternalContext) {

    }

    /**
     * Returns "" only when targetURL is null; otherwise it returns whatever getStaticAttr yields,
     * which may be null.
     */
    private String judgeZoneFromIp(ProviderInfo targetURL) {
        String group = "";

        if (targetURL != null) {
            group = targetURL.getStaticAttr("zone");
        }

        return group;
    }
}
