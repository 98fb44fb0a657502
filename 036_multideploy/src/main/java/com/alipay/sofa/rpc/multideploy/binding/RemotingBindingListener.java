/*
 * Forwards runtime events to a binding handler, and only in multi-deploy mode. Application start
 * and client reference or service events go to the handler's binding, and application stop goes to
 * its unbinding. The constructor builds the handler on a background thread. Every event waits on a
 * latch until that construction has finished, so early events block instead of seeing a null
 * handler.
 */
package com.alipay.sofa.rpc.multideploy.binding;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.multideploy.binding.service.RemotingBindingHandler;
import com.alipay.sofa.rpc.multideploy.binding.service.impl.DefaultRemotingBindingHandler;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;

import java.util.concurrent.CountDownLatch;

public class RemotingBindingListener implements SofaRuntimeEventListener {

    /**
     * The background thread counts this down once, after the handler is assigned. The latch's
     * happens-before edge makes that assignment visible to any thread returning from await, even
     * though the field is not volatile.
     */
    private CountDownLatch handleCountDownLatch = new CountDownLatch(1);

    private RemotingBindingHandler handler;

    public RemotingBindingListener() {
        // Building the handler reaches into Guice and the framework, so it runs off the
        // constructor's thread; events that arrive first wait in waitForHandle.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler = new DefaultRemotingBindingHandler();
                handleCountDownLatch.countDown();
            }
        }).start();
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Outside multi-deploy mode every event is declined, so handleEvent is never reached.
        if (!MultiDeployUtil.isMultiDeploy()) {
            return false;
        }

        if (event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED
            || event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STOPPED) {
            return true;
        }

        if (event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_CLIENT_REFERENCE
            || event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_CLIENT_SERVICE) {
            return true;
        }

        return false;
    }

    /**
     * Returns at once after the single countDown. An interrupt or other exception during await
     * becomes a RuntimeException that does not carry the original cause.
     */
    private void waitForHandle() {
        try {
            handleCountDownLatch.await();
        } catch (Exception e) {
            throw new RuntimeException("meet exception when await handleCountDownLatch");
        }
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        if (event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED) {
            waitForHandle();
            handler.binding(event.sofaRuntimeContext);
        }

        if (event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STOPPED) {
            waitForHandle();
            handler.unbinding(event.sofaRuntimeContext);
        }

        // Reference and service registrations take the same binding path as application start, so
        // the full pass reruns for the event's context each time one arrives.
        if (event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_CLIENT_REFERENCE
            || event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_CLIENT_SERVICE) {
            waitForHandle();
            handler.binding(event.sofaRuntimeContext);
        }
    }

    @Override
    public int getOrder() {
        return 20;
    }

}
