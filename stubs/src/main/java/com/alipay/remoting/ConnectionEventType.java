/* Stand-in for the remoting layer's connection events. */
package com.alipay.remoting;

public enum ConnectionEventType {
    CONNECT, CLOSE, EXCEPTION
}
