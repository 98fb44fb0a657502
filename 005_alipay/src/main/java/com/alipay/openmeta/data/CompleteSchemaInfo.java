package com.alipay.openmeta.data;

/**
 * A registered version of a subject, carrying its schema.
 */
public class CompleteSchemaInfo {

    private SchemaData schema;

    public SchemaData getSchema() {
        return schema;
    }

    public void setSchema(SchemaData schema) {
        this.schema = schema;
    }

}
