/*
 * Applies downgrade rules on the consumer side before a call goes out. For each request, invoke
 * reads the app's downgrade switch and the rule group held by AppGovernanceDrmResource, then finds
 * the first rule whose conditions all match the request. It then either throws a SofaRpcException
 * for a REJECT action or lets the call through. needToLoad must run first, because it sets the app
 * name and resource that invoke relies on; a filter with a blank app name is not loaded at all.
 */
package com.alipay.sofa.rpc.servcegovern.downgrade;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.downgrade.model.DowngradeRule;
import com.alipay.sofa.rpc.servcegovern.downgrade.model.DowngradeRuleGroup;
import com.alipay.sofa.rpc.servcegovern.drm.AppGovernanceDrmResource;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.ActionType;
import com.alipay.sofa.rpc.servcegovern.enums.FieldType;
import com.alipay.sofa.rpc.servcegovern.exception.ServiceGovExceptionCode;
import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.alipay.sofa.rpc.servcegovern.utils.OperationUtils;
import com.alipay.sofa.rpc.servcegovern.utils.RequestValueUtils;
import com.alipay.sofa.rpc.servcegovern.utils.ServiceGovLogUtils;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Downgrade filter.
 */
@Extension(value = "downgrade", order = -5000)
@AutoActive(consumerSide = true)
public class DowngradeFilter extends Filter {

    /**
     * Logger
     */
    private static final Logger            logger                 = LoggerFactory
                                                                      .getLogger(DowngradeFilter.class);

    /**
     * Default exception message
     */
    private static final String            DEFAULT_EXCEPTION_MSG  = "Downgrade by downgrade rules. ";

    /**
     * Exception message key in "extension"
     */
    private static final String            EXCEPTION_MSG_KEY      = "exceptionMsg";

    /**
     * Application name
     */
    private String                         appName;

    /**
     * Application governance drm resource
     */
    private AppGovernanceDrmResource       appGovernanceDrmResource;

    /**
     * Called before the filter is used. A blank app name returns false, so the filter is skipped;
     * otherwise the app name and its resource are kept in fields for invoke.
     */
    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        this.appName = invoker.getConfig().getAppName();
        if (StringUtils.isBlank(appName)) {
            return false;
        }
        // getInstance returns one static shared object, so every filter instance reads the same
        // rule group.
        this.appGovernanceDrmResource = AppGovernanceDrmResource.getInstance(appName);
        return true;
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {

        // 降级开关关闭时直接调用，不做降级
        if (!GovernanceDrmConfig.getInstance(appName).isDowngradeSwitch()) {
            return invoker.invoke(request);
        }

        // The group may be null before any rule has been parsed. In that case
        // getMatchedDowngradeRule returns null and the call goes through.
        DowngradeRuleGroup downgradeRuleGroup = appGovernanceDrmResource.getDowngradeRuleGroup();

        DowngradeRule matchedDowngradeRule = getMatchedDowngradeRule(request, downgradeRuleGroup);
        if (matchedDowngradeRule == null || !matchedDowngradeRule.isEnabled()) {
            return invoker.invoke(request);
        }

        List<Action> actions = matchedDowngradeRule.getActions();
        // A matched rule with no actions changes nothing, so the call proceeds normally.
        if (actions == null || actions.isEmpty()) {
            return invoker.invoke(request);
        }

        // Actions are examined in list order, and the first REJECT or NONE decides the outcome;
        // later actions are not looked at.
        for (Action action : actions) {
            ActionType actionType = ActionType.valueOfCode(action.getType());
            // An unknown type code is only logged as a warning and skipped, so it never blocks the
            // call.
            if (actionType == null) {
                logger.warn("Unsupported action type. type = " + action.getType());
                continue;
            }

            switch (actionType) {
                case REJECT:
                    // The custom message is appended to the default one. With exceptionMsg "busy"
                    // in the action's extension, the message becomes "Downgrade by downgrade
                    // rules. busy"; a blank custom message leaves the default unchanged.
                    String exceptionMsg = DEFAULT_EXCEPTION_MSG;
                    String customExceptionMsg = action.getExtensionValue(EXCEPTION_MSG_KEY);
                    if (StringUtils.isNotBlank(customExceptionMsg)) {
                        exceptionMsg += customExceptionMsg;
                    }
                    throw new SofaRpcException(ServiceGovExceptionCode.DowngradeCode, exceptionMsg);

                // NONE lets the call through at once, even if a later action in the list is
                // REJECT.
                case NONE:
                    return invoker.invoke(request);

                // Any other known action type does nothing here, and the loop moves on to the next
                // action.
                default:
            }
        }

        // Reached when no action was REJECT or NONE, so the call proceeds.
        return invoker.invoke(request);
    }

    /**
     * Gets the matching downgrade rule from the specified downgrade rule group.
     *
     * @param sofaRequest      SOFA request
     * @param downgradeRuleGroup downgrade rule group
     * @return matched downgrade rule.
     */
    public DowngradeRule getMatchedDowngradeRule(SofaRequest sofaRequest,
                                                 DowngradeRuleGroup downgradeRuleGroup) {
        // A null or disabled group yields no match, so the caller skips downgrading.
        if (downgradeRuleGroup == null) {
            return null;
        }

        if (!downgradeRuleGroup.isEnabled()) {
            return null;
        }

        return matchDowngradeRule(sofaRequest, downgradeRuleGroup);
    }

    /**
     * Determines whether the specified SOFA request matches any downgrade rules in the specified downgrade rule group.
     * @param request SOFA request
     * @param downgradeRuleGroup downgrade rule group
     * @return matched downgrade rule.
     */
    private DowngradeRule matchDowngradeRule(SofaRequest request,
                                             DowngradeRuleGroup downgradeRuleGroup) {
        List<DowngradeRule> downgradeRules = downgradeRuleGroup.getDowngradeRules();
        if (downgradeRules == null || downgradeRules.isEmpty()) {
            return null;
        }

        // The first enabled rule in list order whose conditions all match wins, and later rules are
        // not examined. A rule with no conditions, or a disabled rule, never matches.
        for (DowngradeRule downgradeRule : downgradeRules) {
            List<BaseCondition> conditions = downgradeRule.getConditions();
            if (!downgradeRule.isEnabled() || conditions == null || conditions.isEmpty()) {
                continue;
            }

            // Collects one field and value pair per evaluated condition for the event log. A new
            // list is made for each rule, so entries from a rule that failed to match are not
            // carried over.
            List<KVPair> logContext = Lists.newLinkedList();

            boolean allConditionMatched = true;
            for (BaseCondition condition : conditions) {
                String type = condition.getType();
                String field = condition.getField();
                String operation = condition.getOperation();
                List<String> values = condition.getValue();

                String actualValue = null;

                // An unknown type code makes the whole rule fail to match, not just this
                // condition.
                FieldType fieldType = FieldType.valueOfCode(type);
                if (fieldType == null) {
                    allConditionMatched = false;
                    break;
                }

                switch (fieldType) {
                    case SYSTEM:
                        actualValue = RequestValueUtils.getSystemRequestValue(field, request);
                        logContext.add(new KVPair(field, actualValue));
                        break;

                    case CUSTOM:
                        actualValue = RequestValueUtils.getCustomRequestValue(request, field);
                        logContext.add(new KVPair(field, actualValue));
                        break;

                    // A known field type other than SYSTEM or CUSTOM leaves actualValue null, and
                    // OperationUtils.match then compares that null against the condition's values.
                    default:

                }

                // Conditions are combined with AND: the first one that does not match stops the
                // check for this rule.
                if (!OperationUtils.match(actualValue, operation, values)) {
                    allConditionMatched = false;
                    break;
                }
            }

            if (allConditionMatched) {
                // The event is logged as soon as a rule matches, before invoke applies its
                // actions.
                logDowngradeEvent(logContext, downgradeRule);
                return downgradeRule;
            }
        }

        return null;
    }

    /**
     * Log downgrade event with log types and actions.
     * @param logContext log context
     * @param downgradeRule downgrade rule
     */
    private void logDowngradeEvent(List<KVPair> logContext, DowngradeRule downgradeRule) {
        // Appends one action entry per action type code to the pairs from the matched conditions,
        // then passes the list and the rule's log config to ServiceGovLogUtils.
        LogConfig logConfig = downgradeRule.getLogConfig();

        List<Action> actions = downgradeRule.getActions();
        if (actions != null && !actions.isEmpty()) {
            for (Action action : actions) {
                logContext.add(new KVPair("action", action.getType()));
            }
        }

        ServiceGovLogUtils.logDowngradeEvent(logContext, logConfig);
    }
}
