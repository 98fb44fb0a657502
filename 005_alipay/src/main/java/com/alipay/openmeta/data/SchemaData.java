/*
 * Plain bean mirroring a schema in the registry's REST bodies. SchemaDetail holds
 * SerializationType and SchemaType values, but this class holds plain strings, and nothing here
 * checks that they name a constant.
 */
package com.alipay.openmeta.data;

/**
 * A schema as the registry's REST API carries it; enums travel as their names.
 */
public class SchemaData {

    /**
     * Id and version are primitives, so a body without them leaves them at 0.
     */
    private long id;

    private int version;

    /**
     * Tenant, namespace and subject together give where the schema is registered.
     */
    private String tenant;

    private String namespace;

    private String subject;

    /**
     * The name of the serialization, as a string rather than the enum.
     */
    private String serialization;

    private String schemaType;

    private String schemaDefinition;

    private String validator;

    private String comment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getSerialization() {
        return serialization;
    }

    public void setSerialization(String serialization) {
        this.serialization = serialization;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(String schemaType) {
        this.schemaType = schemaType;
    }

    public String getSchemaDefinition() {
        return schemaDefinition;
    }

    public void setSchemaDefinition(String schemaDefinition) {
        this.schemaDefinition = schemaDefinition;
    }

    public String getValidator() {
        return validator;
    }

    public void setValidator(String validator) {
        this.validator = validator;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

}
