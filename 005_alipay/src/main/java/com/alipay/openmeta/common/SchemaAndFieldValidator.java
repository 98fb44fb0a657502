/*
 * Bundles the schema and field validator built from one SchemaDetail, so callers can encode,
 * decode, check raw bytes against the schema and validate field values. The schema comes from
 * SchemaUtils and the validator from the detail's field-validation rule.
 */
package com.alipay.openmeta.common;

import com.alipay.openmeta.schema.Schema;

/**
 * A convenient class for schema, encoder and decoder.
 */
public class SchemaAndFieldValidator<T> {
    private Schema<T> schema;
    private FieldValidator  validator;

    public SchemaAndFieldValidator(SchemaDetail detail) {
        // Copies the detail's id, version, serialization, type and content into the SchemaInfo
        // that SchemaUtils needs.
        SchemaInfo schemaInfo = new SchemaInfo();
        schemaInfo.setId(detail.getUniqId());
        schemaInfo.setVersion(detail.getVersion());
        schemaInfo.setSerializationType(detail.getSerialization());
        schemaInfo.setSchemaType(detail.getType());
        schemaInfo.setSchema(detail.getContent());
        // Unchecked cast; a wrong T surfaces only when encode or decode runs on a mismatched
        // object.
        schema = (Schema<T>) SchemaUtils.getSchema(schemaInfo);
        // A blank rule yields the no-op validator, so validateFields then always returns true.
        validator = FieldValidatorFactory.fromRule(detail.getFieldValidateRule());
    }

    public boolean validateSchema(byte[] bytes) {
        return schema.validate(bytes);
    }

    public byte[] encode(T data) {
        return schema.encode(data);
    }

    public T decode(byte[] bytes) {
        return schema.decode(bytes);
    }

    public boolean validateFields(T data) {
        return validator.validate(data);
    }
}
