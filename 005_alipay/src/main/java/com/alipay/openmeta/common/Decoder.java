package com.alipay.openmeta.common;

/**
 * Inverse of Encoder for the same schema.
 */
public interface Decoder<T> {

    /**
     * Decodes the bytes into an object with the specified schema.
     *
     * @param payload binary sequence
     * @return the decoded object
     */
    T decode(byte[] payload);
}
