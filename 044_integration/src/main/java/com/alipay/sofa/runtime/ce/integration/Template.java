package com.alipay.sofa.runtime.ce.integration;

public interface Template {
}
