/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.health;

import java.util.ArrayList;
import java.util.List;

public class HealthCheckContext {
    private final String       appName;
    private boolean            passed = true;
    private final List<String> msgs   = new ArrayList<String>();

    public HealthCheckContext(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public void appendMsg(String stage, String msg) {
        msgs.add("[" + stage + "] " + msg);
    }

    public void appendMsg(String stage, String msg, boolean passed, String reason) {
        msgs.add("[" + stage + "] " + msg + (passed ? " passed" : " failed: " + reason));
    }

    public List<String> getMsgs() {
        return msgs;
    }
}
