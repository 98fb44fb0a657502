package com.alipay.sofa.dynamic.module.bridge.callback;

import com.alipay.sofa.dynamic.module.log.DynamicLogger;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Registered in every module context: reports the module context's start and its close, which
 * happens when the module is uninstalled.
 */
public class UninstallShutdownCallback implements InitializingBean, DisposableBean {

    @Override
    public void afterPropertiesSet() {
        DynamicLogger.commandInfo(">>> Module context started");
    }

    @Override
    public void destroy() {
        DynamicLogger.commandInfo(">>> Module context closed on uninstall");
    }
}
