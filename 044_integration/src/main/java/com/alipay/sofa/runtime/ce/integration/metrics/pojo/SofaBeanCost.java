package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

/**
 * How long one bean of a module took to create, as text with its unit, e.g. "12ms".
 */
public class SofaBeanCost {
    private final String moduleName;
    private final String beanClassName;
    private final String costTime;

    public SofaBeanCost(String moduleName, String beanClassName, String costTime) {
        this.moduleName = moduleName;
        this.beanClassName = beanClassName;
        this.costTime = costTime;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getBeanClassName() {
        return beanClassName;
    }

    public String getCostTime() {
        return costTime;
    }
}
