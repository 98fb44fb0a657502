/*
 * Starts the REST bootstrap once, when the runtime reports that the application has started.
 * support accepts only RUNTIME_APPLICATION_STARTED events. handleEvent does nothing in
 * multi-deploy mode. Otherwise it fetches RestBootstrap from the Guice injector, sets test routing
 * rules when the run mode asks for them, and then starts the bootstrap. The started flag makes a
 * second start notice throw instead of starting again.
 */
package com.alipay.sofa.rest.integration.rt;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.config.SofaConfig;
import com.alipay.sofa.rest.integration.rt.module.SofaRestGuice;
import com.alipay.sofa.rest.integration.rt.util.MultiDeployUtil;
import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.registry.rule.Rule;
import com.alipay.sofa.rest.registry.rule.implementation.LocalFirstRule;
import com.alipay.sofa.rest.registry.rule.implementation.TestURLRule;
import com.alipay.sofa.rest.registry.rule.implementation.VipFirstRule;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Singleton;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SofaRestStarter
 */
@Singleton
public class SofaRestStarter implements SofaRuntimeEventListener {
    /**
     * 启动控制,防止重复启动
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    @Override
    public boolean support(SofaRuntimeEvent sofaRuntimeEvent) {
        return sofaRuntimeEvent.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent sofaRuntimeEvent) {
        if (!MultiDeployUtil.isMultiDeploy()) {
            RestBootstrap bootstrap = SofaRestGuice.getSingleton().getInjector()
                .getInstance(RestBootstrap.class);
            // getAndSet flips the flag atomically, so if two events arrive together only one of
            // them sees false and starts the bootstrap.
            if (!started.getAndSet(true)) {
                // Route rules are set before bootstrap.start(), so they are in place when the
                // bootstrap starts.
                prepareClusterService();
                bootstrap.start();
            } else {
                // 重复收到启动通知时报错
                throw new RuntimeException(
                    "opps~~,duplicated start up notice! sofa rest is already starting,may be not right!use 'SofaRestSpringConfigs+SofaRestDeployedNotifier' insteadof 'SimpleSofaRestSpringConfigs'.");
            }
        }
    }

    private void prepareClusterService() {
        // A run_mode of "0" or "test" (any case) installs the local-first, test-URL and VIP-first
        // rules in that order. Any other value, null included, leaves ClusterService untouched. A
        // non-String value fails this cast.
        String runMode = (String) SofaConfig.get("run_mode");
        if ("0".equals(runMode) || "test".equalsIgnoreCase(runMode)) {
            // 修改集群规则
            ClusterService.setRouteRules(new Rule[] { new LocalFirstRule(), new TestURLRule(),
                    new VipFirstRule() });
        }
    }

    @Override
    public int getOrder() {
        return 88;
    }
}
