package com.alipay.sofa.runtime.ce.integration;

public class ModuleDeploymentValidatorFactory {
}
