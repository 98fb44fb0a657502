package com.alipay.sofa.gateway.api.internal.util.codec;

/**
 * Narrows Decoder to byte arrays; an implementing class must still provide decode(Object) as well.
 */
public interface BinaryDecoder extends Decoder {
    /**
     * Decodes a byte array and returns the results as a byte array.
     *
     * @param pArray
     *            A byte array which has been encoded.
     * @return A byte array containing the decoded data.
     * @throws DecoderException
     *             A decoder exception can be thrown for any number of reasons. Some good candidates are that the input data was invalid for the decoder.
     */
    byte[] decode(byte[] pArray) throws DecoderException;

}
