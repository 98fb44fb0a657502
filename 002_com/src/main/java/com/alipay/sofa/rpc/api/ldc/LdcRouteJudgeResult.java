/*
 * Carries one routing decision: success tells whether a route id was obtained, and routeId holds
 * that id. They read false and null until set.
 */
package com.alipay.sofa.rpc.api.ldc;

/**
 * LDC 路由判定结果：是否取到路由id（uid）
 *
 */
public class LdcRouteJudgeResult {

    private boolean success;

    private String  routeId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    @Override
    public String toString() {
        return "LdcRouteJudgeResult{" + "success=" + success + ", routeId='" + routeId + '\'' + '}';
    }
}
