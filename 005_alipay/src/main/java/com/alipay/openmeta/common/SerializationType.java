package com.alipay.openmeta.common;

/**
 * serialization format of schema data
 */
public enum SerializationType {
    AVRO(0), PROTOBUF(1), JSON(2);

    private int code;

    SerializationType(int code) {
        this.code = code;
    }

    /**
     * convert int value to enum type object.
     *
     * @param code int type
     * @return enum type object
     */
    public static SerializationType valueOf(int code) {
        // Unknown codes, and 0, map to AVRO rather than throwing, unlike SchemaType.valueOf.
        switch (code) {
            case 1:
                return PROTOBUF;
            case 2:
                return JSON;
            default:
                return AVRO;
        }
    }

    /**
     * get int value of schema codec
     */
    public int getCode() {
        return code;
    }
}
