package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcRouteProvider;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * Never yields a route id, so without a rule the uid of the generic-call context is used.
 * Order 0 sorts it after DrmLdcRouteProvider.
 */
public class DefaultLdcRouteProvider implements LdcRouteProvider {

    @Override
    public LdcRouteJudgeResult uidGenerator(ConsumerConfig consumerConfig, SofaRequest request) {
        LdcRouteJudgeResult ldcRouteJudgeResult = new LdcRouteJudgeResult();
        ldcRouteJudgeResult.setSuccess(false);
        return ldcRouteJudgeResult;
    }

    @Override
    public int order() {
        return 0;
    }
}
