/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.component;

public interface LazyActivateBean {
    void activate() throws Exception;
}
