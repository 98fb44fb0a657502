/* Stand-in for the RPC core's generic-call context with the LDC routing keys (uid, target zone, eid). */
package com.alipay.sofa.rpc.api;

public class AlipayGenericContext extends GenericContext {

    private static final long serialVersionUID = 1L;

    private String            uid;

    private String            targetZone;

    private String            eid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
