/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.logs;

public enum DynamicLogName {
    BOOT_LOG("boot.log"), APP_STARTUP_LOG("app-startup.log"), HEALTH_CHECK_LOG("health-check.log");

    private final String fileName;

    DynamicLogName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
