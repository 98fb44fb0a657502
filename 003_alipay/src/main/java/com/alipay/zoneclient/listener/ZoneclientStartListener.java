/*
 * SOFA runtime listener that, just before application modules start, runs the zone-client startup
 * steps in sequence for the app named in the event.
 */
package com.alipay.zoneclient.listener;

import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.common.base.Strings;

/**
 * 初始化Zoneclient工具包
 *
 */
public class ZoneclientStartListener implements SofaRuntimeEventListener {

    @Override
    public int getOrder() {
        // 定义监听器的执行顺序（仅针对同一个事件的不同监听器）
        return 1000;
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // 支持监听的事件类型
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_BEFORE_APPLICATION_MODULE_STARTED;
    }

    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        // 实现具体的监听逻辑
        String appName = event.sofaRuntimeContext.getAppName();
        // A null or empty name skips every step. The route strategy step runs first and can throw
        // or exit the JVM, which stops the later steps; the switch resource is created only to
        // populate its cache.
        if(!Strings.isNullOrEmpty(appName)) {
            RouteStrategyEvent.getInstance().process(appName);
            LdcSwitchResourceHolder.getInstance().getResource(appName);
            //启动AntVip初始化
            AntvipInitProcess.getInstance().process(appName);
            //启动zproxy订阅
            ZproxyAddressManager.getInstance().start();
        }
    }
}
