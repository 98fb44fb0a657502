/*
 * Deprecated empty alias of the runtime event ApplicationStartupCallback interface.
 */
package com.alipay.sofa.service.api.event;

@Deprecated
public interface ApplicationStartupCallback extends
                                        com.alipay.sofa.runtime.api.event.ApplicationStartupCallback {
}
