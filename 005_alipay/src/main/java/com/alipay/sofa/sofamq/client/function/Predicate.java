package com.alipay.sofa.sofamq.client.function;

/**
 * A test of one value.
 */
public interface Predicate<T> {

    boolean test(T t);
}
