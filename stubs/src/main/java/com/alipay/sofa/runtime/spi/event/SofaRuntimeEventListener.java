/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.event;

public interface SofaRuntimeEventListener {
    boolean support(SofaRuntimeEvent event);

    void handleEvent(SofaRuntimeEvent event);

    int getOrder();
}
