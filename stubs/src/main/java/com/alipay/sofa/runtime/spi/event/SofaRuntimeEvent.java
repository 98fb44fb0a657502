/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.event;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

public class SofaRuntimeEvent {
    public enum Type {
        RUNTIME_CREATED, RUNTIME_BEFORE_APPLICATION_MODULE_STARTED, RUNTIME_APPLICATION_MODULES_STARTED,
        RUNTIME_BEFORE_HEALTHCHECK, RUNTIME_APPLICATION_STARTED, RUNTIME_APPLICATION_STOPPED,
        RUNTIME_CLIENT_SERVICE, RUNTIME_CLIENT_REFERENCE
    }

    public final Type               eventType;
    public final SofaRuntimeContext sofaRuntimeContext;
    public final Object             eventObject;

    public SofaRuntimeEvent(Type eventType, SofaRuntimeContext sofaRuntimeContext) {
        this(eventType, sofaRuntimeContext, null);
    }

    public SofaRuntimeEvent(Type eventType, SofaRuntimeContext sofaRuntimeContext, Object eventObject) {
        this.eventType = eventType;
        this.sofaRuntimeContext = sofaRuntimeContext;
        this.eventObject = eventObject;
    }

    public Type getEventType() {
        return eventType;
    }

    public SofaRuntimeContext getSofaRuntimeContext() {
        return sofaRuntimeContext;
    }

    public Object getEventObject() {
        return eventObject;
    }
}
