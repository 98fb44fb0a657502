/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.management;

public interface ResourceAttribute {
}
