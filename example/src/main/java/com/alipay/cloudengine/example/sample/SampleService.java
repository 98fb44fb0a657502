package com.alipay.cloudengine.example.sample;

/** The service of the sample application. */
public interface SampleService {
    String hello(String name);
}
