/*
 * Names the four events that MetricCollector.report counts, each routed to its own bucket.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics;

public enum MetricEnum {
    START, SUCCESS, ERROR, TIMEOUT;
}
