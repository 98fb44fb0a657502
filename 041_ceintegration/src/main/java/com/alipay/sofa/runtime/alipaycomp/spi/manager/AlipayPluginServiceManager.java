package com.alipay.sofa.runtime.alipaycomp.spi.manager;

public interface AlipayPluginServiceManager {
}
