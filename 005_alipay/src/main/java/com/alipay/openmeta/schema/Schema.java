package com.alipay.openmeta.schema;

/**
 * The Schema
 */
public interface Schema<T> {
    /**
     * Implementations differ: IntSchema checks the byte length, and StructSchema attempts a full
     * decode.
     */
    boolean validate(byte[] bytes);

    /**
     * Decode a byte array to object value representation
     *
     * @param bytes byte array
     * @return decoded value
     */
    T decode(byte[] bytes);

    /**
     * Encode a object to binary content (byte array)
     *
     * @param data value do encode
     * @return encoded byte array
     */
    byte[] encode(T data);

    /**
     * Whether a struct encoding (ignore all scalar type)
     */
    boolean isStructSchema();
}
