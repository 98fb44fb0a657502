/*
 * Publish rule that lets every service publish in every zone: it reports success with the cell
 * "all", which LdcProviderManager treats as publish everywhere. Its order 0 places it after rules
 * with a higher order.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcPublishJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcPublishProvider;
import com.alipay.sofa.rpc.config.ProviderConfig;

public class DefaultLdcPublishProvider implements LdcPublishProvider {

    @Override
    public LdcPublishJudgeResult zonePublish(ProviderConfig providerConfig) {
        LdcPublishJudgeResult ldcPublishJudgeResult = new LdcPublishJudgeResult();
        ldcPublishJudgeResult.setSuccess(true);
        ldcPublishJudgeResult.setCell("all");
        return ldcPublishJudgeResult;
    }

    @Override
    public int order() {
        return 0;
    }
}
