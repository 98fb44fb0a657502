package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

public class GAV {
}
