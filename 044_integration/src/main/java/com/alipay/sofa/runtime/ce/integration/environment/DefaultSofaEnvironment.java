package com.alipay.sofa.runtime.ce.integration.environment;

public class DefaultSofaEnvironment {
}
