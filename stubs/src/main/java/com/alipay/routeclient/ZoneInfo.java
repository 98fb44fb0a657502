/* Stand-in for the zone route client's zone: its name, its data center (and city), whether it is elastic, and for an
 * R zone the range of user ids (the last two digits, 00-99) it serves. */
package com.alipay.routeclient;

public class ZoneInfo {

    private final String  zoneName;

    private final IdcInfo idc;

    private final boolean elastic;

    private final int     uidFrom;

    private final int     uidTo;

    public ZoneInfo(String zoneName, IdcInfo idc, boolean elastic, int uidFrom, int uidTo) {
        this.zoneName = zoneName;
        this.idc = idc;
        this.elastic = elastic;
        this.uidFrom = uidFrom;
        this.uidTo = uidTo;
    }

    public String getZoneName() {
        return zoneName;
    }

    public IdcInfo zoneIdcGet() {
        return idc;
    }

    public boolean isElastic() {
        return elastic;
    }

    public boolean serves(int uid) {
        return uid >= uidFrom && uid <= uidTo;
    }

    /** the kind of the zone, from the first letter of its name: "RZONE", "GZONE" or "CZONE" */
    public String getZoneType() {
        return Character.toUpperCase(zoneName.charAt(0)) + "ZONE";
    }

    public boolean rzoneIs() {
        return Character.toUpperCase(zoneName.charAt(0)) == 'R';
    }

    public boolean gzoneIs() {
        return Character.toUpperCase(zoneName.charAt(0)) == 'G';
    }

    public boolean czoneIs() {
        return Character.toUpperCase(zoneName.charAt(0)) == 'C';
    }
}
