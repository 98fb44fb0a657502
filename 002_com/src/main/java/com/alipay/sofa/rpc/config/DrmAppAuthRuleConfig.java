/*
 * Holds an authorization rule as a JSON string and keeps a parsed AuthRuleGroup in step with it.
 * Each call to setAuthRule re-parses the text with the shared Gson instance, and getAuthRuleGroup
 * returns the result of the latest call.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.google.gson.Gson;

@DResource(id = "none")
public class DrmAppAuthRuleConfig {

    private static final Gson GSON = new Gson();

    @DAttribute
    private String            authRule;

    private AuthRuleGroup     authRuleGroup;

    public String getAuthRule() {
        return authRule;
    }

    public void setAuthRule(String authRule) {
        this.authRule = authRule;
        //convert to AuthRuleGroup
        if (StringUtils.isNotBlank(authRule)) {
            authRuleGroup = GSON.fromJson(authRule, AuthRuleGroup.class);
        } else {
            authRuleGroup = null;
        }
    }

    public AuthRuleGroup getAuthRuleGroup() {
        return authRuleGroup;
    }
}
