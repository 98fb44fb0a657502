/*
 * Decides whether an incoming RPC request may proceed on the server, combining optional token
 * identity checks with blacklist or whitelist rule groups. authenticate first runs a forced
 * identity check if one is configured, then finds the rule group for the service's DRM data id,
 * falling back to the app-wide group, and keeps the enabled rules. A rule matches only when all of
 * its items match, and the first matching rule wins. Items read system values from the current
 * tracer span's tags or custom values from request properties. A rule mode of OBSERVER lets denied
 * requests through while they are logged, and the log switch and force switch can be overridden by
 * AuthConfigUtils before the DRM values apply.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.remoting.util.StringUtils;
import com.alipay.sofa.rpc.common.AppAuthRuleGroupManager;
import com.alipay.sofa.rpc.common.AuthConstants;
import com.alipay.sofa.rpc.config.DrmProviderAuthConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.model.provider.AuthLogModel;
import com.alipay.sofa.rpc.model.provider.IdentifyResult;
import com.alipay.sofa.rpc.model.provider.IdentifyStatusEnum;
import com.alipay.sofa.rpc.utils.AuthConfigUtils;
import com.alipay.sofa.rpc.utils.AuthDrmDataIdUtils;
import com.alipay.sofa.rpc.utils.AuthLogUtils;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 服务端鉴权工具
 *
 */
public class EnterpriseAuthenticator implements Authenticator {


    private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseAuthenticator.class);

    protected final DynamicConfigManager dynamicConfigManager;

    /**
     * Set only when MIST_ENABLED; when null, every identity check is skipped and identifyResult
     * stays null.
     */
    protected AuthVerification authVerification;

    protected AuthDrmDataIdUtils authDrmDataIdUtils;

    protected AuthLogUtils authLogUtils;

    protected AuthConfigUtils authConfigUtils;

    protected DrmProviderAuthConfig drmProviderAuthConfig;

    /**
     * Read once, when the class is loaded.
     */
    protected static final boolean MIST_ENABLED = AuthConstants.enabledMist();

    public EnterpriseAuthenticator(DynamicConfigManager dynamicConfigManager) {
        this.dynamicConfigManager = dynamicConfigManager;
        this.authDrmDataIdUtils = new AuthDrmDataIdUtils();
        this.authLogUtils = new AuthLogUtils();
        this.authConfigUtils = new AuthConfigUtils();
        this.drmProviderAuthConfig = new DrmProviderAuthConfig();
        // Registered so the DRM values reach this config object.
        DrmRegisterUtils.registerDrmResource(drmProviderAuthConfig);
        if (MIST_ENABLED) {
            this.authVerification = AuthVerification.getInstance();
        }
    }

    /**
     * 鉴权方法
     *
     * @param sofaRequest sofaRequest
     * @return true: 放行，false拦截
     */
    @Override
    public boolean authenticate(SofaRequest sofaRequest) {
        // Hook for subclasses; it always returns true here.
        if (!enableAuthRule()) {
            return true;
        }
        // Null unless a forced check ran, and verifyFailed never treats a null result as a
        // failure.
        IdentifyResult identifyResult = forceAuthIdentify(sofaRequest);
        String interfaceName = getInterfaceName(sofaRequest.getTargetServiceUniqueName());

        // A forced rejection denies the request before any rule is read, and it is logged with
        // mode FORCE.
        if (verifyFailed(identifyResult)) {
            AuthLogModel authLogModel =
                parseAuthLogModel(sofaRequest, "FORCE", interfaceName, identifyResult)
                    .setType(IDENTITYVERIFY)
                    .setResult(RESULT_FORBIDDEN)
                    .setToken(sofaRequest.getRequestProp("auth_identity_token"))
                    .setVerifiedRpcConsumerApp(sofaRequest.getRequestProp(HEAD_VERIFY_APP_NAME));

            authLogUtils.logForAuth(authLogModel);
            return false;
        }

        // With no config manager every request passes.
        if (this.dynamicConfigManager == null) {
            LOGGER.warn("dynamicConfigManager is null, auth will return true");
            return true;
        }
        String authDrmDataId = authDrmDataIdUtils.getBoltDrmDataId(
            sofaRequest.getTargetServiceUniqueName(), sofaRequest);

        if (Strings.isNullOrEmpty(authDrmDataId)) {
            LOGGER.warn("targetServiceUniqueName is null, auth will return true");
            return true;
        }

        // 读取当前服务的鉴权配置
        AuthRuleGroup authRuleGroup = getAuthRuleGroup(authDrmDataId);
        // getAuthRuleGroup returns null only when neither a service group nor an app group exists.
        // If the reject flag is off, the null group reaches filterAuthRules, gets null back, and
        // the request passes.
        if (authRuleGroup == null && drmProviderAuthConfig.isRejectRequestWhenNoAuthRule()) {
            return false;
        }
        List<AuthRule> allEnabledAuthRules = filterAuthRules(authRuleGroup);
        if (allEnabledAuthRules == null || allEnabledAuthRules.isEmpty()) {
            //没有生效的规则，直接放行
            return true;
        }
        boolean isBlackList;
        // authRuleGroup is non-null here, because filterAuthRules returns a non-empty list only
        // for a non-null, enabled group.
        if (StringUtils.equals(BLACKLIST, authRuleGroup.getType())) {
            isBlackList = true;
        } else if (StringUtils.equals(WHITELIST, authRuleGroup.getType())) {
            isBlackList = false;
        } else {
            //鉴权规则的类型既不是黑名单也不是白名单，直接放行
            return true;
        }

        // 规则中包含来源应用名时，先进行身份校验
        if (identifyResult == null && authVerification != null && isAuthRuleContainAppName(allEnabledAuthRules)) {
            identifyResult = authVerification.identify(sofaRequest);
        }

        boolean matched = false;
        AuthRule hitAuthRule = null;
        // Rules are tried in list order, and the rules after the first match are not evaluated.
        for (AuthRule authRule : allEnabledAuthRules) {
            if (matchAuthRule(sofaRequest, authRule, identifyResult)) {
                matched = true;
                hitAuthRule = authRule;
                break;
            }
        }
        String mode = getMode(isBlackList, hitAuthRule, authRuleGroup);
        boolean isObserverMode = isObserverMode(mode);

        //身份校验被拒绝时，仅观测模式放行
        if (verifyFailed(identifyResult)) {
            AuthLogModel authLogModel =
                parseAuthLogModel(sofaRequest, mode, interfaceName, identifyResult)
                    .setType(IDENTITYVERIFY)
                    .setResult(isObserverMode ? RESULT_PASS : RESULT_FORBIDDEN)
                    .setToken(sofaRequest.getRequestProp("auth_identity_token"))
                    .setVerifiedRpcConsumerApp(sofaRequest.getRequestProp(HEAD_VERIFY_APP_NAME));

            authLogUtils.logForAuth(authLogModel);
            return isObserverMode;
        }

        //是否直接放行
        if (isPass(isBlackList, matched)) {
            return true;
        }

        //判断是否需要进行日志记录
        if (!isLogWhenAuthRuleHit()) {
            return isObserverMode;
        }

        AuthLogModel authLogModel = parseAuthLogModel(sofaRequest, mode, interfaceName, identifyResult)
            .setType(authRuleGroup.getType())
            .setRefRules((isBlackList ? hitAuthRule : allEnabledAuthRules))
            .setResult(isObserverMode ? RESULT_PASS : RESULT_FORBIDDEN)
            .setVerifiedRpcConsumerApp(sofaRequest.getRequestProp(HEAD_VERIFY_APP_NAME));

        authLogUtils.logForAuth(authLogModel);
        return isObserverMode;
    }

    protected boolean enableAuthRule() {
        return true;
    }

    protected boolean isPass(boolean isBlackList, boolean matched) {
        return (isBlackList && !matched) || (!isBlackList && matched);
    }

    protected String getInterfaceName(String targetServiceUniqueName) {
        if (com.alipay.sofa.rpc.common.utils.StringUtils.isEmpty(targetServiceUniqueName)) {
            return targetServiceUniqueName;
        }

        // 去除版本号
        int index = targetServiceUniqueName.indexOf(':');
        if (index < 0) {
            return targetServiceUniqueName;
        } else {
            return targetServiceUniqueName.substring(0, index);
        }
    }

    /**
     * 当所有的 RuleItem 都命中才算当前规则命中
     *
     * @param sofaRequest sofaRequest
     * @param authRule    规则项
     * @return 所有规则项都命中时返回 true，否则返回 false
     */
    protected boolean matchAuthRule(SofaRequest sofaRequest, AuthRule authRule, IdentifyResult identifyResult) {
        List<AuthRuleItem> ruleItems = authRule.getRuleItems();
        // A rule with no items never matches.
        if (ruleItems == null || ruleItems.size() == 0) {
            return false;
        }
        for (AuthRuleItem ruleItem : ruleItems) {
            if (!matchAuthRuleItem(sofaRequest, ruleItem, identifyResult)) {
                return false;
            }
        }
        return true;
    }

    protected boolean matchAuthRuleItem(SofaRequest sofaRequest, AuthRuleItem ruleItem, IdentifyResult identifyResult) {
        String type = ruleItem.getType();
        String field = ruleItem.getField();
        String operation = ruleItem.getOperation();
        String value = ruleItem.getValue();
        String requestValue;
        // The type is compared ignoring case; any other type, null included, reads a request
        // property named by field.
        if ("SYSTEM".equalsIgnoreCase(type)) {
            requestValue = getSystemRequestValue(field, identifyResult, sofaRequest);
        } else {
            requestValue = getCustomRequestValue(sofaRequest, field);
        }
        return doMatch(requestValue, operation, value);
    }

    protected String getSystemRequestValue(String field, IdentifyResult identifyResult, SofaRequest sofaRequest) {
        // All system values come from the tags of the span in the current trace context.
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan tracerSpan = sofaTraceContext.getCurrentSpan();
        Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
        if (StringUtils.equals(field, KEY_SOURCE_APP_ID)) {
            return getRemoteAppName(tagsWithStr, identifyResult, sofaRequest);
        } else if (StringUtils.equals(field, KEY_SOURCE_IP)) {
            return tagsWithStr.get("remote.ip");
        } else if (StringUtils.equals(field, KEY_DEST_APP_ID)) {
            return tagsWithStr.get("local.app");
        } else if (StringUtils.equals(field, KEY_DEST_SERVICE_NAME)) {
            String serviceInfo = tagsWithStr.get("service");
            if (StringUtils.isBlank(serviceInfo)) {
                return serviceInfo;
            } else {
                // serviceInfo：服务名 + ":" + 服务版本号，截取最后一个 ":" 之前的部分作为服务名
                return serviceInfo.substring(0, serviceInfo.lastIndexOf(":"));
            }
        } else if (StringUtils.equals(field, KEY_DEST_METHOD_NAME)) {
            return tagsWithStr.get("method");
        }
        // An unknown field yields the empty string, which an EQUAL rule with an empty value would
        // match.
        return "";
    }

    protected String getCustomRequestValue(SofaRequest sofaRequest, String field) {
        Object reqPro = sofaRequest.getRequestProp(field);
        if (reqPro == null) {
            return null;
        } else {
            return String.valueOf(reqPro);
        }
    }

    /**
     * EQUAL and NOT_EQUAL accept nulls on both sides. REGEX must match the whole request value.
     * REGEX with a null request value falls to the final branch, matches neither IN nor NOT_IN,
     * and returns false.
     */
    protected boolean doMatch(String requestValue, String operation, String ruleValue) {
        if (StringUtils.equals(operation, AuthOperation.EQUAL)) {
            return StringUtils.equals(requestValue, ruleValue);
        } else if (StringUtils.equals(operation, AuthOperation.NOT_EQUAL)) {
            return !StringUtils.equals(requestValue, ruleValue);
        } else if (StringUtils.equals(operation, AuthOperation.REGEX) && requestValue != null) {
            return Pattern.matches(ruleValue, requestValue);
        } else {
            if (ruleValue == null) {
                return false;
            }
            // Rule values are split on commas without trimming, so "a, b" yields "a" and " b", and
            // a request value of "b" is not IN it.
            Set<String> ruleValueItems = Sets.newHashSet(ruleValue.split(RULE_SEPARATOR));
            if (StringUtils.equals(operation, AuthOperation.IN)) {
                return ruleValueItems.contains(requestValue);
            } else if (StringUtils.equals(operation, AuthOperation.NOT_IN)) {
                return !ruleValueItems.contains(requestValue);
            } else {
                return false;
            }
        }
    }

    protected AuthRuleGroup getAuthRuleGroup(String service) {
        // The service's own group is used only if it exists and is enabled; otherwise the app-wide
        // group is used, which may itself be null or disabled.
        AuthRuleGroup serviceAuthRuleGroup = dynamicConfigManager.getServiceAuthRule(service);
        if (serviceAuthRuleGroup == null || !serviceAuthRuleGroup.enable()) {
            return AppAuthRuleGroupManager.getInstance().getAuthRuleGroup();
        }
        return serviceAuthRuleGroup;
    }

    /**
     * check whether auth rules contain a system rule item on the source application id.
     *
     * @param authRules authRules
     */
    protected boolean isAuthRuleContainAppName(List<AuthRule> authRules) {
        for (AuthRule authRule : authRules) {
            List<AuthRuleItem> ruleItems = authRule.getRuleItems();
            if (ruleItems == null || ruleItems.size() == 0) {
                continue;
            }
            for (AuthRuleItem ruleItem : ruleItems) {
                // Uses the same test matchAuthRuleItem uses to route a SYSTEM item on the source
                // app id to getRemoteAppName.
                if ("SYSTEM".equalsIgnoreCase(ruleItem.getType()) && StringUtils.equals(ruleItem.getField(), KEY_SOURCE_APP_ID))
                    return true;
            }
        }
        return false;

    }

    protected String getRemoteAppName(Map<String, String> tagsWithStr, IdentifyResult identifyResult, SofaRequest sofaRequest) {
        // A verified app name from a successful identity check is preferred over the remote.app
        // span tag.
        if (identifyResult != null && identifyResult.getStatus() == IdentifyStatusEnum.SUCCESS) {
            return identifyResult.getAppName();
        }
        return tagsWithStr.get("remote.app");
    }

    protected boolean isObserverModeWhitelist(AuthRuleGroup authRuleGroup) {
        String authType = authRuleGroup.getType();
        if (!StringUtils.equals(authType, WHITELIST)) {
            return false;
        }
        List<AuthRule> authRules = authRuleGroup.getRules();
        if (authRules == null || authRules.size() == 0) {
            return false;
        }
        // Every rule in the group counts here, disabled rules included, because the rules are not
        // filtered first.
        for (AuthRule authRule : authRules) {
            if (StringUtils.equals(Authenticator.OBSERVER_MODE, authRule.getMode())) {
                return true;
            }
        }
        return false;
    }

    protected String getMode(boolean isBlackList, AuthRule hitAuthRule, AuthRuleGroup authRuleGroup) {
        String mode = null;
        // A blacklist hit takes that rule's mode. A blacklist miss gives REJECT, since
        // isObserverModeWhitelist is false for a blacklist. A whitelist gives OBSERVER if any of
        // its rules has that mode, and REJECT otherwise.
        if (isBlackList && hitAuthRule != null) {
            mode = hitAuthRule.getMode();
        } else if (isObserverModeWhitelist(authRuleGroup)) {
            mode = OBSERVER_MODE;
        }

        // 若 mode 为空，则按 REJECT 来处理
        if (Strings.isNullOrEmpty(mode)) {
            mode = "REJECT";
        }
        return mode;
    }

    protected boolean isObserverMode(String mode) {
        return StringUtils.equals(Authenticator.OBSERVER_MODE, mode);
    }

    protected boolean isLogWhenAuthRuleHit() {
        // The override accepts "true" or "false" in any case; empty or any other text falls back
        // to the DRM flag.
        String isLogWhenAuthRuleHit = authConfigUtils.getIsLogWhenAuthRuleHit();
        if (Strings.isNullOrEmpty(isLogWhenAuthRuleHit)) {
            return drmProviderAuthConfig.isAuthLogEnabledBoolean();
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(
            isLogWhenAuthRuleHit)) {
            return true;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(
            isLogWhenAuthRuleHit)) {
            return false;
        } else {
            return drmProviderAuthConfig.isAuthLogEnabledBoolean();
        }
    }

    protected boolean isForceAuthIdentify() {
        // Uses the same override pattern as isLogWhenAuthRuleHit, but falls back to the flag in
        // AuthVerification's DRM config.
        String isForceAuthIdentify = authConfigUtils.getIsForceAuthIdentify();
        if (Strings.isNullOrEmpty(isForceAuthIdentify)) {
            return this.authVerification.isForceAuthIdentify();
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(isForceAuthIdentify)) {
            return true;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(isForceAuthIdentify)) {
            return false;
        } else {
            return authVerification.isForceAuthIdentify();
        }
    }

    protected IdentifyResult forceAuthIdentify(SofaRequest sofaRequest) {
        // authVerification is checked first, so isForceAuthIdentify is reached only when it
        // exists.
        if (authVerification != null && isForceAuthIdentify()) {
            return authVerification.identify(sofaRequest);
        }
        return null;
    }

    protected List<AuthRule> filterAuthRules(AuthRuleGroup authRuleGroup) {
        // Returns null, not an empty list, for a missing or disabled group or one with no rules;
        // rules that are not enabled are dropped and order is kept.
        if (authRuleGroup == null || !authRuleGroup.enable()) {
            return null;
        }
        List<AuthRule> authRules = authRuleGroup.getRules();
        if (authRules == null || authRules.size() == 0) {
            return null;
        }
        List<AuthRule> allEnabledAuthRules = Lists.newArrayList();
        for (AuthRule authRule : authRules) {
            if (!authRule.enable()) {
                continue;
            }
            allEnabledAuthRules.add(authRule);
        }
        return allEnabledAuthRules;
    }

    protected AuthLogModel parseAuthLogModel(SofaRequest sofaRequest, String mode, String interfaceName, IdentifyResult identifyResult) {
        // logicResult is always FORBIDDEN, while callers record the actual outcome through
        // setResult, which is PASS in observer mode.
        return new AuthLogModel()
            .setServiceInfo(sofaRequest.getTargetServiceUniqueName())
            .setMode(mode)
            .setInterfaceName(interfaceName)
            .setLogicResult(RESULT_FORBIDDEN)
            .setVerifiedConsumerApp(identifyResult == null ? "" : identifyResult.getAppName())
            .setMethodName(sofaRequest.getMethodName())
            .setProviderApp(sofaRequest.getTargetAppName());
    }

    protected boolean verifyFailed(IdentifyResult identifyResult) {
        // Only an explicit REJECT counts as a failure; IGNORE, SUCCESS, a null status and a null
        // result do not.
        return identifyResult != null && identifyResult.getStatus() == IdentifyStatusEnum.REJECT;
    }
}
