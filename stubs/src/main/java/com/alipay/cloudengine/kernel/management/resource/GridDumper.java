/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.management.resource;

import com.alipay.cloudengine.kernel.spi.management.ResourceAttribute;
import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;

/** Dumps attributes as a header row and a value row. */
public class GridDumper {

    private final ResourceMonitor monitor;
    private final String[]        keys;

    public GridDumper(ResourceMonitor monitor, String[] keys) {
        this.monitor = monitor;
        this.keys = keys;
    }

    public String dump() {
        StringBuilder header = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            String value = read(monitor.getAttribute(key));
            int width = Math.max(key.length(), value.length()) + 2;
            header.append(String.format("%-" + width + "s", key));
            values.append(String.format("%-" + width + "s", value));
        }
        return header.toString().trim() + "\n" + values.toString().trim() + "\n";
    }

    static String read(ResourceAttribute attribute) {
        if (attribute == null) {
            return "N/A";
        }
        try {
            return String.valueOf(attribute.getValue());
        } catch (Exception e) {
            return "N/A";
        }
    }
}
