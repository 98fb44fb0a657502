package com.alipay.sofa.service.api.event;

/**
 * Deprecated. failMsg is meaningful only when isHealthy returns false, and getId must never return
 * null.
 */
@Deprecated
public interface HealthCheckStartUpCallback {
    /**
     * whether the java component is healthy run status.
     * if this method return true,the java component is healthy, reverse the java component is unhealthy.
     *
     * @return
     */
    public boolean isHealthy() throws Exception;

    /**
     * return a error message witch the component is unHealthy reason.
     * if them the "isHealthy" method return false.
     *
     * @return
     */
    public String failMsg() throws Exception;

    /**
     * return any prefer name for this HealthCheckStartUpCallback,in the non-spring environment is listener.id
     * must not be NULL
     * @return
     */
    public String getId();
}
