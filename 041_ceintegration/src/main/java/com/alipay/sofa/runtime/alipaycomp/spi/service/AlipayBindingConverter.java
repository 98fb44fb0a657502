package com.alipay.sofa.runtime.alipaycomp.spi.service;

public interface AlipayBindingConverter {
}
