package com.alipay.openmeta.common;

/**
 * Turns an object into bytes that a matching Decoder can read back.
 */
public interface Encoder<T> {

    /**
     * Encodes an object which has fixed mapping schema.
     *
     * @param data specified object
     * @return byte array
     */
    byte[] encode(T data);
}
