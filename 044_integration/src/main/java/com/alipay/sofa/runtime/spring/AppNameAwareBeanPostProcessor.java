package com.alipay.sofa.runtime.spring;

public class AppNameAwareBeanPostProcessor {
}
