/*
 * Stateless: a null name yields "Hello, null".
 */
package com.alipay.cloudengine.example.sample;

public class SampleServiceImpl implements SampleService {
    @Override
    public String hello(String name) {
        return "Hello, " + name;
    }
}
