package com.alipay.sofa.cluster.core.module;

/**
 * 扩展Modules
 *
 */
public abstract class ClusterModule extends MultiBindingSupport {}
