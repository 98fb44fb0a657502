/*
 * Holds this application's governance rules as pushed through a DRM client and turns them into
 * objects the filters read. The JSON strings arrive through setDowngradeRule and
 * setCircuitBreakerRules. The first becomes a DowngradeRuleGroup; the second becomes a map of
 * circuit breaker rules keyed by interface, or interface plus method. The CircuitBreakerCommand
 * singleton is reset each time that map is replaced. A single instance is created and registered
 * on the first getInstance call.
 */
package com.alipay.sofa.rpc.servcegovern.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerCommand;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerAppRule;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerConfig;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.downgrade.model.DowngradeRuleGroup;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Application governance DRM resource
 */
@DResource(id = "com.alipay.sofa.middleware.servicegov.apps")
public class AppGovernanceDrmResource {

    /**
     * Logger
     */
    private final static Logger                          LOGGER                  = LoggerFactory
                                                                                     .getLogger(AppGovernanceDrmResource.class);

    /**
     * Assigned once under the class lock. It is volatile so that other threads see the fully built
     * object after the double-checked lookup.
     */
    private static volatile AppGovernanceDrmResource     instance;

    private static final Gson                            GSON                    = new Gson();

    /**
     * Downgrade rule in json format
     */
    @DAttribute
    private volatile String                              downgradeRule;

    /**
     * CircuitBreaker rule in json format
     */
    @DAttribute
    private volatile String                              circuitBreakerRules;

    /**
     * Parsed form of downgradeRule, read by DowngradeFilter; it is null until a rule string has
     * been parsed.
     */
    private volatile DowngradeRuleGroup                  downgradeRuleGroup;

    /**
     * Parsed circuit breaker rules keyed by dataId or dataId.method. It is null when circuit
     * breaking has been turned off or before any rules have arrived.
     */
    private volatile ConcurrentHashMap<String, CircuitBreakerRule> circuitBreakerRuleMap;

    private AppGovernanceDrmResource(String appName) {
        Config config = new Config();
        config.setRegion("sofa");
        config.setAppName("config");
        // The DRM id ends with the app name, so the registration targets that app's own rule set.
        config.setId("com.alipay.sofa.middleware.servicegov.apps." + appName);
        DRMClient.getInstance().register(this, config);
    }

    /**
     * The appName of the first call fixes the registered id; later calls return that same instance
     * whatever name they pass.
     */
    public static AppGovernanceDrmResource getInstance(String appName) {
        if (instance == null) {
            synchronized (AppGovernanceDrmResource.class) {
                if (instance == null) {
                    instance = new AppGovernanceDrmResource(appName);
                }
            }
        }
        return instance;
    }

    public DowngradeRuleGroup getDowngradeRuleGroup() {
        return downgradeRuleGroup;
    }

    public String getDowngradeRule() {
        return downgradeRule;
    }

    /**
     * Sets the downgrade rule.
     *
     * @param downgradeRule the downgrade rule
     */
    public void setDowngradeRule(String downgradeRule) {
        // The raw string is stored before parsing, so if parsing fails the string is updated but
        // downgradeRuleGroup keeps its previous value.
        this.downgradeRule = downgradeRule;

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received downgrade rules. rules = {} ", downgradeRule);
        }

        try {
            downgradeRuleGroup = GSON.fromJson(downgradeRule, DowngradeRuleGroup.class);
        } catch (Exception e) {
            LOGGER.error("Deserialize downgrade rule failed. rules = " + downgradeRule, e);
        }
    }

    public String getCircuitBreakerRules() {
        return circuitBreakerRules;
    }

    public AppGovernanceDrmResource setCircuitBreakerRules(String circuitBreakerRules) {
        try {
            CircuitBreakerAppRule circuitBreakerAppRule = GSON.fromJson(circuitBreakerRules,
                    CircuitBreakerAppRule.class);
            // 若单存置空，则代表关闭熔断
            if (circuitBreakerAppRule == null || circuitBreakerAppRule.getCircuitBreakerRules() == null ||
                    circuitBreakerAppRule.getCircuitBreakerRules().isEmpty()) {
                // A null config, or one with no rules, resets the breaker from the old map to no
                // rules. It then sets the map to null and stores the new string.
                CircuitBreakerCommand.getInstance().resetCircuitBreakerCommand(circuitBreakerRuleMap, null);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(
                            "circuitBreaker rule changed to null and circuit-breaker reset, rules = " + circuitBreakerRules);
                }
                circuitBreakerRuleMap = null;
                this.circuitBreakerRules = circuitBreakerRules;
                return this;
            }

            // 校验数量
            if (circuitBreakerAppRule.getCircuitBreakerRules().size() > 1000) {
                LOGGER.error("circuitBreaker rules num is beyond 1000, ignore this config");
                return this;
            }

            ConcurrentHashMap<String, CircuitBreakerRule> newCircuitBreakerRuleMap = new ConcurrentHashMap<>();
            for (CircuitBreakerRule circuitBreakerRule : circuitBreakerAppRule.getCircuitBreakerRules()) {
                String key = circuitBreakerRule.getDataId();
                // Rules without a dataId, without a config, or with a config that fails
                // effectiveConfig are dropped without failing the rest of the update.
                if (Strings.isNullOrEmpty(key) || circuitBreakerRule.getConfig() == null || !effectiveConfig(circuitBreakerRule.getConfig())) {
                    continue;
                }

                // Only the first condition that effectiveMethod accepts narrows the key. For
                // dataId com.example.HelloService and value ["sayHello"], the key becomes
                // com.example.HelloService.sayHello; with no such condition, it stays the bare
                // dataId.
                if (circuitBreakerRule.getConditions() != null && !circuitBreakerRule.getConditions().isEmpty()) {
                    for (BaseCondition condition : circuitBreakerRule.getConditions()) {
                        String method = effectiveMethod(condition);
                        if (!Strings.isNullOrEmpty(method)) {
                            key = key + "." + method;
                            break;
                        }
                    }
                }
                // 这里使用 key = dataId/dataId.method来标记主持的接口
                circuitBreakerRule.getConfig().setKey(key);
                // The key is also written into the rule's config. If two rules share a key, only
                // the later one stays in the map.
                newCircuitBreakerRuleMap.put(key, circuitBreakerRule);
            }

            // The breaker is reset with both maps before the field is swapped, so the old map is
            // still the current one while the reset runs.
            CircuitBreakerCommand.getInstance().resetCircuitBreakerCommand(circuitBreakerRuleMap, newCircuitBreakerRuleMap);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("circuitBreaker rule changed and circuit-breaker reset, rules = " + circuitBreakerRules);
            }
            circuitBreakerRuleMap = newCircuitBreakerRuleMap;
            this.circuitBreakerRules = circuitBreakerRules;
        } catch (Exception e) {
            // Both fields are assigned only after the reset succeeds, so any exception leaves the
            // map and the stored string unchanged.
            LOGGER.error("Deserialize circuitBreaker rule failed. rules = " + circuitBreakerRules, e);
        }
        return this;
    }

    public ConcurrentHashMap<String, CircuitBreakerRule> getCircuitBreakerRuleMap() {
        return circuitBreakerRuleMap;
    }

    /**
     * 参考合法配置格式： {"field":"method","operation":"EQUAL","type":"system","value":["sayHello"]}
     * 规则中取第一项符合格式要求的配置作为方法名
     *
     * @param baseCondition 输入的 BaseCondition
     * @return method
     */
    private String effectiveMethod(BaseCondition baseCondition) {
        // All three text checks ignore case, and the value list must hold exactly one non-empty
        // entry; a condition listing two method names returns null.
        if ("system".equalsIgnoreCase(baseCondition.getType()) &&
                "method".equalsIgnoreCase(baseCondition.getField()) &&
                "EQUAL".equalsIgnoreCase(baseCondition.getOperation()) &&
                baseCondition.getValue() != null && baseCondition.getValue().size() == 1 &&
                !Strings.isNullOrEmpty(baseCondition.getValue().get(0))) {
            return baseCondition.getValue().get(0);
        }

        return null;
    }

    /**
     * The window, provider timeout and sleep window must be positive, while the volume and error
     * percent thresholds may be zero; for example, a sleep window of 0 rejects the rule.
     */
    private boolean effectiveConfig(CircuitBreakerConfig config) {
        return config != null &&
                config.getTotalMetricWindow() > 0 &&
                config.getRequestVolumeThreshold() >= 0 &&
                config.getErrorPercentThreshold() >= 0 &&
                config.getProviderTimeout() > 0 &&
                config.getSleepWindow() > 0;
    }
}
