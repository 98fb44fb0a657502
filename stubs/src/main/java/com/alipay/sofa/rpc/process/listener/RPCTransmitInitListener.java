/* Stand-in for the RPC core's listener that settles, when an application has started, whether its served TR calls are
 * handed on to another address (see RPCTransmitManager). */
package com.alipay.sofa.rpc.process.listener;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.transmit.ProxyResult;
import com.alipay.sofa.rpc.core.transmit.RPCTransmitManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RPCTransmitInitListener implements SofaRuntimeEventListener {

    private static final Log LOGGER = LogFactory.getLog(RPCTransmitInitListener.class);

    @Override
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
               && !MultiDeployUtil.isMultiDeploy();
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        doHandleEvent(event.sofaRuntimeContext.getAppName());
    }

    protected void doHandleEvent(String appName) {
        ProxyResult result = RPCTransmitManager.judgeRequestProxyResult(appName);
        LOGGER.info("TR transmit of " + appName + ": "
                    + (result.isProxy() ? "to " + result.getProxyAddress() : "off"));
    }

    @Override
    public int getOrder() {
        return 100;
    }
}
