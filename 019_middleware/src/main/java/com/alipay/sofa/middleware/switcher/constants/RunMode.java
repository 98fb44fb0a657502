package com.alipay.sofa.middleware.switcher.constants;

/**
 * Modes of the load-test island: control refuses the call, monitor only logs.
 */
public enum RunMode {
    CONTROL("control"), MONITOR("monitor");

    private final String code;

    RunMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
