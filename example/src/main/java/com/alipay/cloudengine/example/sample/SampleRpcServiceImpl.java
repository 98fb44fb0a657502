/*
 * Stateless: returns the given name after a fixed RPC greeting.
 */
package com.alipay.cloudengine.example.sample;

public class SampleRpcServiceImpl implements SampleRpcService {
    @Override
    public String hello(String name) {
        return "Hello over RPC, " + name;
    }
}
