package com.alipay.sofa.runtime.ce.integration.spring;

public class ApplicationWorkingAreaAwareProcessor {
}
