/*
 * Takes a dynamically pushed security setting string from the DRM client, parses it into a mode
 * value and a switch delay, and moves the static mode flags in SecurityUtils between strict (1)
 * and flexible (2). A strict push sets securityMode and encryptSecurityMode at once and sets
 * decryptSecurityMode only after the delay. A flexible push does the reverse. Either delayed step
 * runs only if no other push has changed securityMode in the meantime. init must be called before
 * any pushed value can reach setSecurityInfo.
 */
package com.alipay.sofa.security;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@DResource(id = "com.alipay.sofa.security.SecurityInfoResource")
public class SecurityInfoResource {

    /**
     * Daemon timer, so pending mode switches never keep the JVM alive; its single thread runs the
     * delayed tasks one after another.
     */
    private Timer timer = new Timer(true);

    @DAttribute(globalScope = "rpc_security_switch", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String securityInfo;

    private String appName;

    public SecurityInfoResource(String appName) {
        this.appName = appName;
    }

    public void init() {
        DRMClient.getInstance().register(this, appName);
    }

    public String getSecurityInfo() {
        return securityInfo;
    }

    public void setSecurityInfo(String securityInfo) {
        printStdLog("Receive securityInfo: " + securityInfo);
        // Null or empty pushes leave the previously stored value and all mode flags untouched.
        if (securityInfo == null || securityInfo.isEmpty()) {
            return;
        }
        if (!SecurityUtils.isSecurityMode()) {
            return;
        }

        // The raw string is stored before parsing, so it is kept even when its value is neither
        // STRICT nor FLEXIBLE and no flag changes.
        this.securityInfo = securityInfo;
        final SecurityInfoObject securityInfoObject = new SecurityInfoObject(securityInfo);
        // For example, "value:strict,flexibleSwitchInterval:5000" parses to STRICT with a 5000 ms
        // delay.
        if ("STRICT".equals(securityInfoObject.value)) {
            // A repeated strict push schedules no second timer, so the delay is not restarted.
            if (SecurityUtils.securityMode == 1) {
                return;
            }

            SecurityUtils.securityMode = 1;
            SecurityUtils.encryptSecurityMode = 1;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Re-checked at fire time: a flexible push arriving within the delay sets
                    // securityMode to 2, and this task then does nothing.
                    if (SecurityUtils.securityMode != 1) {
                        return;
                    }
                    SecurityUtils.decryptSecurityMode = 1;
                    printStdLog("flexible mode to strict mode");
                }
            }, securityInfoObject.flexibleSwitchInterval);
        } else if ("FLEXIBLE".equals(securityInfoObject.value)) {
            // A repeated flexible push also returns early, keeping the earlier timer as the only
            // one.
            if (SecurityUtils.securityMode == 2) {
                return;
            }
            SecurityUtils.securityMode = 2;
            SecurityUtils.decryptSecurityMode = 2;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (SecurityUtils.securityMode != 2) {
                        return;
                    }
                    SecurityUtils.encryptSecurityMode = 2;
                    printStdLog("strict mode to flexible mode");
                }
            }, securityInfoObject.flexibleSwitchInterval);
        }
        printStdLog("Security mode may changed");
    }

    private class SecurityInfoObject {
        /**
         * Upper bound in milliseconds for the switch delay; larger pushed values are clamped to
         * 300000.
         */
        final int MAX_INTERVAL = 300000;

        int flexibleSwitchInterval = 10000;

        String value;

        public SecurityInfoObject(String securityInfo) {
            String[] properties = securityInfo.split(",");
            Map<String, String> maps = new HashMap<String, String>();
            for (String property : properties) {
                // Only entries with exactly one colon count, so "a:b:c" is dropped; if a key
                // repeats, the last occurrence wins.
                String[] keyvalue = property.split(":");
                if (keyvalue.length == 2) {
                    maps.put(keyvalue[0], keyvalue[1]);
                }
            }

            String value = maps.get("value");
            if (value != null && !value.isEmpty()) {
                this.value = value.toUpperCase();
            }

            String interval = maps.get("flexibleSwitchInterval");
            if (interval != null && !interval.isEmpty()) {
                // A non-numeric interval throws NumberFormatException out of setSecurityInfo after
                // securityInfo was already stored; a negative one makes Timer.schedule throw
                // IllegalArgumentException.
                flexibleSwitchInterval = Integer.parseInt(interval);
                flexibleSwitchInterval = flexibleSwitchInterval > MAX_INTERVAL ? MAX_INTERVAL : flexibleSwitchInterval;
            }
        }
    }

    private final String LOG_FORMAT = "%s, %s, securitymode: %d, encryptSecurityMode: %d, decryptSecurityMode, %d";

    /**
     * Each log line carries a timestamp and the current three flags, so every transition can be
     * traced.
     */
    private void printStdLog(String info) {
        System.out.println(String.format(LOG_FORMAT, new Date(), info, SecurityUtils.securityMode,
                SecurityUtils.encryptSecurityMode, SecurityUtils.decryptSecurityMode));
    }
}
