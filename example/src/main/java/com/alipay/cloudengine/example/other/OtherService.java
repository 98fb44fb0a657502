package com.alipay.cloudengine.example.other;

/** The service the applications "other" and "another" publish over TR. */
public interface OtherService {
    String hello(String name);

    /** The name of the thread the call runs on. */
    String threadName();
}
