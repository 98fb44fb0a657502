/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.healthcheck;

public class Result {
    private final boolean healthy;
    private final String  failMsg;

    private Result(boolean healthy, String failMsg) {
        this.healthy = healthy;
        this.failMsg = failMsg;
    }

    public static Result healthy() {
        return new Result(true, null);
    }

    public static Result unhealthy(String failMsg) {
        return new Result(false, failMsg);
    }

    public boolean isHealthy() {
        return healthy;
    }

    public String getFailMsg() {
        return failMsg;
    }
}
