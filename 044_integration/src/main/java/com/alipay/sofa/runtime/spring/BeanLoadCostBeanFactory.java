package com.alipay.sofa.runtime.spring;

public interface BeanLoadCostBeanFactory {
}
