/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.management.resource;

import com.alipay.cloudengine.kernel.spi.management.ResourceAttribute;
import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;

/** Dumps attributes as "name = value" lines. */
public class ListDumper {

    private final ResourceMonitor monitor;
    private final String[]        keys;

    public ListDumper(ResourceMonitor monitor, String[] keys) {
        this.monitor = monitor;
        this.keys = keys;
    }

    public String dump() {
        StringBuilder sb = new StringBuilder("[ ").append(monitor.getName()).append(" ]\n");
        for (String key : keys) {
            sb.append(key).append(" = ").append(GridDumper.read(monitor.getAttribute(key)))
                .append('\n');
        }
        return sb.toString();
    }
}
