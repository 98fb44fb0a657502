package com.alipay.sofa.sofamq.client.trace.common;

/**
 * The side a trace record tells of.
 */
public enum TraceType {
    Pub, SubBefore, SubAfter
}
