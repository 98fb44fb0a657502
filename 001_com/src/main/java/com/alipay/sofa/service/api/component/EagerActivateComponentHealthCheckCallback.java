package com.alipay.sofa.service.api.component;

/**
 * Deprecated health check for an eagerly activated component. The failure message matters only
 * when the check returns false, and the id must never be null.
 */
@Deprecated
public interface EagerActivateComponentHealthCheckCallback {
    /**
     * whether the java component is healthy run status.
     * if this method return true,the java component is healthy, reverse the java component is unhealthy.
     *
     * @return
     */
    public boolean isEagerActivateComponentHealthy() throws Exception;

    /**
     * return a error message witch the component is unHealthy reason.
     * if them the "isEagerActivateComponentHealthy" method return false.
     *
     * @return
     */
    public String eagerActivateComponentHealthyFailMsg() throws Exception;

    /**
     * return any prefer name for this EagerActivateComponentHealthCheckCallback,in the non-spring environment is listener.id
     * must not be NULL
     * @return
     */
    public String eagerActivateComponentHealthyId();
}
