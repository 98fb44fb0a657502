/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

public interface Implementation {
    String getName();

    Object getTarget();

    Class<?> getTargetClass();
}
