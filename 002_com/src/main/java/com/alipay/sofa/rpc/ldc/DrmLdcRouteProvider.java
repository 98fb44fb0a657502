/*
 * Derives an LDC route id for a consumer call from a rule in the dynamic config. The rule is
 * looked up under "service:method" first, then under the service's unique name alone. It is
 * compiled as an Aviator expression and run against the call arguments, and its string result
 * becomes the route id.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcRouteProvider;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class DrmLdcRouteProvider implements LdcRouteProvider {

    @Override
    public LdcRouteJudgeResult uidGenerator(ConsumerConfig consumerConfig, SofaRequest sofaRequest) {
        LdcRouteJudgeResult ldcRouteJudgeResult = new LdcRouteJudgeResult();
        ldcRouteJudgeResult.setSuccess(false);
        List<Object> methodArgs = Arrays.asList(sofaRequest.getMethodArgs());
        Map<String, Object> env = new HashMap<String, Object>();
        env.put("args", methodArgs);
        String serviceName = ConfigUniqueNameGenerator.getUniqueName(consumerConfig);
        String methodName = sofaRequest.getMethodName();
        String expr = LdcProviderDrmHolder.getInstance().getResourceObject().getRouteContents()
            .get(serviceName + ":" + methodName);
        // A method-level rule overrides the service-level one; with neither, the result stays
        // unsuccessful and no expression is compiled. Example: for service "svc" and method "pay",
        // key "svc:pay" is tried before "svc".
        if (StringUtils.isEmpty(expr)) {
            expr = LdcProviderDrmHolder.getInstance().getResourceObject().getRouteContents()
                .get(serviceName);
            if (StringUtils.isEmpty(expr))
                return ldcRouteJudgeResult;
        }
        // 编译表达式并缓存
        Expression selectExpr = AviatorEvaluator.compile(expr, true);

        // The rule sees the call arguments as the list "args". Its result is taken in its string
        // form. A null or empty result means no route id.
        String exprResult = ObjectUtils.toString(selectExpr.execute(env));
        if (StringUtils.isEmpty(exprResult)) {
            return ldcRouteJudgeResult;
        }
        // Any non-empty string counts, so a rule returning a number such as 7 yields route id "7".
        ldcRouteJudgeResult.setSuccess(true);
        ldcRouteJudgeResult.setRouteId(exprResult);
        return ldcRouteJudgeResult;
    }

    @Override
    public int order() {
        return 1000;
    }
}
