package com.alipay.sofa.gateway.api.internal.util.codec;

/**
 * Counterpart of Decoder. BinaryEncoder narrows it to byte arrays, so binary implementations
 * supply both encode forms.
 */
public interface Encoder {
    /**
     * Encodes an "Object" and returns the encoded content as an Object. The Objects here may just be &lt;code&gt;byte[]&lt;/code&gt; or &lt;code&gt;String&lt;/code&gt;s depending on the implementation used.
     *
     * @param pObject
     *            An object to encode
     * @return An "encoded" Object
     * @throws EncoderException
     *             An encoder exception is thrown if the encoder experiences a failure condition during the encoding process.
     */
    Object encode(Object pObject) throws EncoderException;

}
