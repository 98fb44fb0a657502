/*
 * Ascending lifecycle state codes; RestClient compares them numerically, so their order matters.
 */
package com.alipay.sofa.rest;

public interface State {
    final static int         CREATED  = 0;
    final static int         STARTING = 2;
    final static int         STARTED  = 4;
    final static int         STOPPING = 6;
    final static int         STOPPED  = 8;
}
