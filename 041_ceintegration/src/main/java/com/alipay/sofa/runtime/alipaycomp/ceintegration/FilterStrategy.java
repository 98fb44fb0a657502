/*
 * Decides whether a classpath jar name matches the jar being replaced.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

public interface FilterStrategy {
    boolean needFilter(String moduleClasspath, String jarName);
}
