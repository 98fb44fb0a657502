package com.alipay.sofa.gateway.api.internal.util.codec;

/**
 * Top of the decoder hierarchy. BinaryDecoder adds the byte-array overload, so binary
 * implementations supply both forms.
 */
public interface Decoder {

    /**
     * Decodes an "encoded" Object and returns a "decoded" Object. Note that the implementation of this interface will try to cast the Object parameter to the specific type expected by a particular Decoder implementation. If a {@link ClassCastException} occurs this decode method must throw a {@link DecoderException}.
     *
     * @param pObject
     *            The object to decode.
     * @return The "decoded" Object.
     * @throws DecoderException
     *             A decoder exception can be thrown for any number of reasons. Some good candidates are that the input data was invalid for the decoder.
     */
    Object decode(Object pObject) throws DecoderException;
}
