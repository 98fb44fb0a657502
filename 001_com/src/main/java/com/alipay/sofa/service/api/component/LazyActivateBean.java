/*
 * Deprecated alias that adds nothing to the runtime API's LazyActivateBean.
 */
package com.alipay.sofa.service.api.component;

@Deprecated
public interface LazyActivateBean extends com.alipay.sofa.runtime.api.component.LazyActivateBean {
}
