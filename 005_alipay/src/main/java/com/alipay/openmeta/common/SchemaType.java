/*
 * Kinds of schema content, each tied to a fixed integer code, with a lookup from code to kind.
 */
package com.alipay.openmeta.common;

import com.alipay.openmeta.exception.NoSuchEnumException;

public enum SchemaType {
    /**
     * Codes run 0 to 13 in declaration order, matching the ordinal of each constant.
     */
    NONE(0), STRING(1), BYTES(2), AVRO(3), PROTOBUF(4),
    JSON(5), BOOLEAN(6), INT8(7), INT16(8), INT32(9),
    INT64(10), FLOAT(11), DOUBLE(12), DATE(13);

    private int code;

    SchemaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overloads the generated valueOf(String) to map a stored code back; e.g. 3 gives AVRO.
     */
    public static SchemaType valueOf(int value) {
        switch (value) {
            case 0: return NONE;
            case 1: return STRING;
            case 2: return BYTES;
            case 3: return AVRO;
            case 4: return PROTOBUF;
            case 5: return JSON;
            case 6: return BOOLEAN;
            case 7: return INT8;
            case 8: return INT16;
            case 9: return INT32;
            case 10: return INT64;
            case 11: return FLOAT;
            case 12: return DOUBLE;
            case 13: return DATE;
            default: {
                // Negative values or values above 13 throw NoSuchEnumException with the given
                // value in the message.
                String msg = String.format("no such schema type, value=[%s]", value);
                throw new NoSuchEnumException(msg);
            }
        }
    }
}
