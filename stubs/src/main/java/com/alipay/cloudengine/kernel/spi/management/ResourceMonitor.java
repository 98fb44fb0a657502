/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.management;

/** A resource the console shows: its name, type and attributes. */
public interface ResourceMonitor {

    String getName();

    String getType();

    ResourceAttribute getAttribute(String key);
}
