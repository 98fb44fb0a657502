package com.alipay.sofa.service.api.component;

/**
 * Deprecated health check for a lazily activated component. The failure message matters only when
 * the check returns false, and the id must never be null.
 */
@Deprecated
public interface LazyActivateComponentHealthCheckCallback {
    /**
     * whether the java component is healthy run status.
     * if this method return true,the java component is healthy, reverse the java component is unhealthy.
     *
     * @return
     */
    public boolean isLazyActivateComponentHealthy() throws Exception;

    /**
     * return a error message witch the component is unHealthy reason.
     * if them the "isLazyActivateComponentHealthy" method return false.
     *
     * @return
     */
    public String lazyActivateComponentHealthyFailMsg() throws Exception;

    /**
     * return any prefer name for this LazyActivateComponentHealthCheckCallback,in the non-spring environment is listener.id
     * must not be NULL
     * @return
     */
    public String lazyActivateComponentHealthyId();
}
