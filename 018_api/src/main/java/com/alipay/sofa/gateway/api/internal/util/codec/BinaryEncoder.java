package com.alipay.sofa.gateway.api.internal.util.codec;

/**
 * Narrows Encoder to byte arrays; an implementing class must still provide encode(Object) as well.
 */
public interface BinaryEncoder extends Encoder {

    /**
     * Encodes a byte array and return the encoded data as a byte array.
     *
     * @param pArray
     *            a byte array containing binary data
     * @return A byte array containing the binary data
     * @throws EncoderException
     *             Thrown if a non recoverable condition occurs. A non recoverable condition can be if the character encoding type is unsupported, and so on.
     */
    byte[] encode(byte[] pArray) throws EncoderException;
}
