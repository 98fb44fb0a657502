/*
 * Carries one trace record in mutable fields that a caller fills through setters before handing it
 * on. Nothing is checked or defaulted, so unset references stay null and success stays false.
 * toString renders the whole record on one line and lists the beans through the list's own
 * toString, which uses each bean's topic/id/type form.
 */
package com.alipay.sofa.sofamq.client.trace.common;

import java.util.List;

/**
 * A trace record handed to the dispatcher: its kind, group, region, outcome and messages.
 */
public class TraceContext {

    private TraceType       traceType;

    private String          groupName;

    private String          regionId;

    private boolean         success;

    /**
     * The setter stores the caller's list itself, so later changes the caller makes to that list
     * show up in the record.
     */
    private List<TraceBean> traceBeans;

    public TraceType getTraceType() {
        return traceType;
    }

    public void setTraceType(TraceType traceType) {
        this.traceType = traceType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<TraceBean> getTraceBeans() {
        return traceBeans;
    }

    public void setTraceBeans(List<TraceBean> traceBeans) {
        this.traceBeans = traceBeans;
    }

    @Override
    public String toString() {
        return traceType + " group=" + groupName + " region=" + regionId + " success=" + success + " " + traceBeans;
    }
}
