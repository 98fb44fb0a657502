/*
 * Formats a server's per-area counters as one fixed-width text row, with a header row on request,
 * so several statuses line up as a table when printed one under another.
 */
package com.alipay.sofa.platform.cache.monitor;

import java.io.Serializable;

/**
 * Status of one area of a cache server: the eight counters the server reports, in the order of
 * TITLES, and the number of areas the server holds.
 */
public class SDBMStatus implements Serializable {
    private static final long     serialVersionUID = 1L;

    /**
     * Header column names in the same order as the items array; toString prints every entry of
     * items whatever its length.
     */
    private static final String[] TITLES           = { "items", "dataSize", "gets", "hits",
            "puts", "removes", "expired", "areaRemoves" };

    private int[]                 items;
    private int                   totalArea;
    private int                   area;
    /**
     * While this is off, toString gives only the data row.
     */
    private boolean               showTitle        = false;

    public SDBMStatus(int[] items, int totalArea, int area) {
        this.items = items;
        this.totalArea = totalArea;
        this.area = area;
    }

    public int getTotalArea() {
        return totalArea;
    }

    public int getArea() {
        return area;
    }

    public int[] getItems() {
        return items;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (showTitle) {
            // The area column is 6 wide and each counter column is 12, so the header and the data
            // rows line up. Area 3 prints as five spaces and then 3.
            sb.append(String.format("%6s", "area"));
            for (String title : TITLES) {
                sb.append(String.format("%12s", title));
            }
            sb.append("\n");
        }
        sb.append(String.format("%6d", area));
        for (int item : items) {
            sb.append(String.format("%12d", item));
        }
        return sb.toString();
    }
}
