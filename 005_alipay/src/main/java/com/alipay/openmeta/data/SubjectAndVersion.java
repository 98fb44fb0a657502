package com.alipay.openmeta.data;

/**
 * The subject and version under which a schema id is registered.
 */
public class SubjectAndVersion {

    private String subject;

    private int version;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
