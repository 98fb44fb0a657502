package com.alipay.openmeta.data;

/**
 * A schema to check against the registered versions of a subject.
 */
public class CompatibilityValidateRequest {

    private String schemaType;

    private String schemaDefinition;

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

}
