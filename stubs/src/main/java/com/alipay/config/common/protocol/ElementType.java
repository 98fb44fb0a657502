/* Stand-in for the config-server client's kinds of registration. */
package com.alipay.config.common.protocol;

public enum ElementType {
    PUBLISHER, SUBSCRIBER, MULTISUBSCRIBER
}
