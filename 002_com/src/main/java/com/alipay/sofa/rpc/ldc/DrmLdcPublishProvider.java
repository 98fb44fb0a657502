/*
 * Publish rule driven by the dynamic config held in LdcProviderDrmHolder: it looks up the
 * service's unique name in the published cell map and reports that cell list, e.g. "svc" mapped to
 * "a,b" gives cell "a,b".
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcPublishJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcPublishProvider;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ProviderConfig;

public class DrmLdcPublishProvider implements LdcPublishProvider {

    @Override
    public LdcPublishJudgeResult zonePublish(ProviderConfig providerConfig) {
        LdcPublishJudgeResult ldcPublishJudgeResult = new LdcPublishJudgeResult();
        String serviceName = ConfigUniqueNameGenerator.getUniqueName(providerConfig);
        if (LdcProviderDrmHolder.getInstance().getResourceObject().getPubContents()
            .containsKey(serviceName)) {
            ldcPublishJudgeResult.setSuccess(true);
            ldcPublishJudgeResult.setCell(LdcProviderDrmHolder.getInstance().getResourceObject()
                .getPubContents().get(serviceName));
        } else {
            // An unlisted service still counts as success but with no cell set, which
            // LdcProviderManager treats as publish everywhere.
            ldcPublishJudgeResult.setSuccess(true);
        }
        return ldcPublishJudgeResult;
    }

    @Override
    public int order() {
        return 1;
    }
}
