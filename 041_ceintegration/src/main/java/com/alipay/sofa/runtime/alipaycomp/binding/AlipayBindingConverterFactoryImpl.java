package com.alipay.sofa.runtime.alipaycomp.binding;

public class AlipayBindingConverterFactoryImpl {
}
