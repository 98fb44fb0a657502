package com.alipay.sofa.dynamic.module.spi.common;

/**
 * Common order for processor or police...
 */
public interface Order {

    /**
     * Sort key; CommandChain.scanCommands iterates commands by this value.
     */
    int getOrder();
}
