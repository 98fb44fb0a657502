package com.alipay.cloudengine.example.sample;

/** Answers REST calls of the sample application. */
public class SampleRestServiceImpl implements SampleRestService {
    @Override
    public String hello(String name) {
        return "Hello over REST, " + name;
    }
}
