/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.management;

import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceManager {

    /** the monitored resources the plug-ins registered */
    private static final List<ResourceMonitor> MONITORS = new CopyOnWriteArrayList<ResourceMonitor>();

    public static void register(ResourceMonitor monitor) {
        MONITORS.add(monitor);
    }

    public static void unregister(ResourceMonitor monitor) {
        MONITORS.remove(monitor);
    }
}
