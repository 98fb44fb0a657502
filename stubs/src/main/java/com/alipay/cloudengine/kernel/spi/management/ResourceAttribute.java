/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.management;

/** One attribute of a monitored resource. */
public interface ResourceAttribute {

    Object getValue() throws Exception;
}
