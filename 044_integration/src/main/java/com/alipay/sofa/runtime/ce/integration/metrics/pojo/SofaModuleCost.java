/*
 * Mutable holder for one module's timing figures: a module name, its cost as a string, and a map
 * of per-bean costs with string keys and values.
 */
package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

import java.util.Map;

/**
 * There is no constructor, so every field stays null until its setter runs.
 */
public class SofaModuleCost {
    private String          moduleName;
    private String          moduleCost;
    private Map<String, String> beanCost;
    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleCost() {
        return moduleCost;
    }

    public void setModuleCost(String moduleCost) {
        this.moduleCost = moduleCost;
    }

    public Map<String, String> getBeanCost() {
        return beanCost;
    }

    public void setBeanCost(Map<String, String> beanCost) {
        this.beanCost = beanCost;
    }
}
