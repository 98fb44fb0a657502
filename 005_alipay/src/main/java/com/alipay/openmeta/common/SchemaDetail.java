/*
 * Plain bean for one registered schema, with no checks or logic, so an unset id or version reads
 * as 0 and any unset reference as null. SchemaData carries serialization and type as names, but
 * this class keeps them as enums.
 */
package com.alipay.openmeta.common;

/**
 * A registered schema: its unique id, where it is registered, its types, its text and its field rules.
 */
public class SchemaDetail {

    private long uniqId;

    private int version;

    /**
     * Tenant, namespace and subject together give where the schema is registered.
     */
    private String tenant;

    private String namespace;

    private String subject;

    private SerializationType serialization;

    private SchemaType type;

    /**
     * The schema text itself, in the syntax of its schema type.
     */
    private String content;

    /**
     * The schema's field rules, held as unparsed text.
     */
    private String fieldValidateRule;

    private String comment;

    public long getUniqId() {
        return uniqId;
    }

    public void setUniqId(long uniqId) {
        this.uniqId = uniqId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public SerializationType getSerialization() {
        return serialization;
    }

    public void setSerialization(SerializationType serialization) {
        this.serialization = serialization;
    }

    public SchemaType getType() {
        return type;
    }

    public void setType(SchemaType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFieldValidateRule() {
        return fieldValidateRule;
    }

    public void setFieldValidateRule(String fieldValidateRule) {
        this.fieldValidateRule = fieldValidateRule;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

}
