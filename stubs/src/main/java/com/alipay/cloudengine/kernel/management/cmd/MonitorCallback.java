/* Stand-in for the container kernel: what one monitor line of the console commands shows. */
package com.alipay.cloudengine.kernel.management.cmd;

/** What one monitor line shows: the column titles, the current values and the column widths. */
public interface MonitorCallback {
    String[] getHeader();

    String[] getValues();

    int getSpacing();

    /** Per-column widths, or null to use getSpacing for every column. */
    int[] getSpacings();
}
