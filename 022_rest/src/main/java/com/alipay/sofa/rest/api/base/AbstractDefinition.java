package com.alipay.sofa.rest.api.base;

/**
 * REST 定义的公共部分
 */
public abstract class AbstractDefinition {

    /** 所属应用名 */
    protected String appName;
}
