package com.alipay.openmeta.common;

/**
 * The metadata of a subject: its name and state.
 */
public class SchemaSummary {

    private String subject;

    private MetadataState state;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public MetadataState getState() {
        return state;
    }

    public void setState(MetadataState state) {
        this.state = state;
    }

}
