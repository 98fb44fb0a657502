/*
 * Maps an Avro record field to a messaging API Field. The position and name are kept, and the
 * field's schema type is translated through a switch, recursing into unions.
 */
package com.alipay.sofa.sofamq.client.util;

import io.openmessaging.api.schema.Field;
import io.openmessaging.api.schema.FieldType;

import org.apache.avro.Schema;

/**
 * Avro schema parts as messaging API types.
 */
public final class Converter {

    private Converter() {
    }

    public static Field toField(Schema.Field field) {
        return new Field(field.pos(), field.name(), toFieldType(field.schema()));
    }

    private static FieldType toFieldType(Schema schema) {
        switch (schema.getType()) {
            case INT:
                return FieldType.INT32;
            case LONG:
                return FieldType.INT64;
            case FLOAT:
                return FieldType.FLOAT32;
            case DOUBLE:
                return FieldType.FLOAT64;
            case BOOLEAN:
                return FieldType.BOOLEAN;
            case STRING:
            // Enum symbols become plain strings and fixed-size values become plain bytes, so
            // neither the symbol set nor the fixed size survives the mapping.
            case ENUM:
                return FieldType.STRING;
            case BYTES:
            case FIXED:
                return FieldType.BYTES;
            case ARRAY:
                return FieldType.ARRAY;
            case MAP:
                return FieldType.MAP;
            case UNION:
                // a nullable field takes the type of its other branch
                for (Schema branch : schema.getTypes()) {
                    // The first non-null branch decides, so a union of null and int becomes INT32.
                    // A union made only of nulls falls through to STRUCT.
                    if (branch.getType() != Schema.Type.NULL) {
                        return toFieldType(branch);
                    }
                }
                return FieldType.STRUCT;
            // RECORD and NULL have no case of their own and land here as STRUCT.
            default:
                return FieldType.STRUCT;
        }
    }
}
