package com.alipay.cloudengine.example.sample;

/** The service the sample application publishes over TR and WS. */
public interface SampleRpcService {
    String hello(String name);
}
