/* Stand-in for the limiting client's dynamic-config resource: on init it subscribes to dynamic
   config (the DRM stand-in) for the application; pushed limit rules go to the rule factories. */
package com.alipay.guardian.client.sofalite.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.guardian.client.rule.GuardianFactory;

import java.util.List;

import org.springframework.core.env.Environment;

@DResource(id = "com.alipay.guardian.client.sofalite.drm.GuardianDrm")
public class GuardianDrm {

    private Environment           environment;

    private List<GuardianFactory> ruleFactories;

    @DAttribute
    private String                limitRules;

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void setRuleFactories(List<GuardianFactory> ruleFactories) {
        this.ruleFactories = ruleFactories;
    }

    public void init() {
        DRMClient.getInstance().register(this,
            environment.getProperty("spring.application.name"));
    }

    public String getLimitRules() {
        return limitRules;
    }

    public void setLimitRules(String limitRules) {
        this.limitRules = limitRules;
        for (GuardianFactory ruleFactory : ruleFactories) {
            ruleFactory.loadRules(limitRules);
        }
    }
}
