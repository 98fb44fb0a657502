/*
 * Copies a schema record field by field between the stored SchemaData form and the client
 * SchemaDetail form, turning the serialization and schema-type strings into enums one way and enum
 * names back into strings the other.
 */
package com.alipay.openmeta.utils;

import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaType;
import com.alipay.openmeta.common.SerializationType;
import com.alipay.openmeta.data.SchemaData;

/**
 * Convert the data-entity & client-model
 */
public final class Converter {

    public static SchemaDetail toSchemaDetail(SchemaData schemaData) {
        SchemaDetail schemaDetail = new SchemaDetail();
        // The stored id becomes the client's unique id, and toSchemaData maps it back to the id.
        schemaDetail.setUniqId(schemaData.getId());
        schemaDetail.setVersion(schemaData.getVersion());
        schemaDetail.setTenant(schemaData.getTenant());
        schemaDetail.setNamespace(schemaData.getNamespace());
        schemaDetail.setSubject(schemaData.getSubject());
        // Stored strings must match an enum constant name exactly: an unknown string makes valueOf
        // throw IllegalArgumentException, and a null one throws NullPointerException.
        schemaDetail.setSerialization(SerializationType.valueOf(schemaData.getSerialization()));
        schemaDetail.setType(SchemaType.valueOf(schemaData.getSchemaType()));
        schemaDetail.setContent(schemaData.getSchemaDefinition());
        schemaDetail.setFieldValidateRule(schemaData.getValidator());
        schemaDetail.setComment(schemaData.getComment());
        return schemaDetail;
    }

    public static SchemaData toSchemaData(SchemaDetail schemaDetail) {
        SchemaData schemaData = new SchemaData();
        schemaData.setVersion(schemaDetail.getVersion());
        schemaData.setId(schemaDetail.getUniqId());
        schemaData.setTenant(schemaDetail.getTenant());
        schemaData.setNamespace(schemaDetail.getNamespace());
        schemaData.setSubject(schemaDetail.getSubject());
        // Stores the constant's name(), so the enum values survive a round trip through
        // toSchemaDetail. A null serialization or type here throws NullPointerException.
        schemaData.setSerialization(schemaDetail.getSerialization().name());
        schemaData.setSchemaType(schemaDetail.getType().name());
        schemaData.setSchemaDefinition(schemaDetail.getContent());
        schemaData.setValidator(schemaDetail.getFieldValidateRule());
        schemaData.setComment(schemaDetail.getComment());
        return schemaData;
    }
}
