/* Stand-in for the runtime core: the per-application runtime, its components, events and checks. */
package com.alipay.sofa.runtime.event;

import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

/** Logs every component of an application once it has started. */
public class ComponentInfoDumpListener implements SofaRuntimeEventListener {
    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        StringBuilder sb = new StringBuilder(event.sofaRuntimeContext.getAppName()).append(
            " components:");
        for (ComponentInfo info : event.sofaRuntimeContext.getComponentManager().getComponents()) {
            sb.append("\n  ").append(info.dump()).append(" <").append(info.getState().getDesc())
                .append(">");
        }
        SofaLogger.DEFAULT_LOG.info(sb.toString());
    }

    @Override
    public int getOrder() {
        return Integer.MAX_VALUE;
    }
}
