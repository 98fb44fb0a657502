/*
 * Deprecated empty alias of the runtime healthcheck AfterHealthCheckCallback interface.
 */
package com.alipay.sofa.service.api.event;

@Deprecated
public interface AfterHealthCheckCallback extends
                                         com.alipay.sofa.runtime.api.healthcheck.AfterHealthCheckCallback {
}
