/*
 * Plain bean holding the part of a registered schema that a codec works from, without the
 * registration place and field rules that SchemaDetail holds. Serialization and schema type stay
 * enums, and an unset id or version reads as 0.
 */
package com.alipay.openmeta.common;

/**
 * What a codec needs of a schema: its id and version, its types and its text.
 */
public class SchemaInfo {

    private long id;

    private int version;

    private SerializationType serializationType;

    private SchemaType schemaType;

    /**
     * The schema text, not a parsed form.
     */
    private String schema;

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

    public SerializationType getSerializationType() {
        return serializationType;
    }

    public void setSerializationType(SerializationType serializationType) {
        this.serializationType = serializationType;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType schemaType) {
        this.schemaType = schemaType;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

}
