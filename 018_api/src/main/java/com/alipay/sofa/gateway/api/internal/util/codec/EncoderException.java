package com.alipay.sofa.gateway.api.internal.util.codec;

/**
 * Checked and message-only like DecoderException; no constructor accepts a cause.
 */
public class EncoderException extends Exception {

    private static final long serialVersionUID = 639276068312354225L;

    /**
     * <p>
     * Constructor for EncoderException.
     * </p>
     *
     * @param pMessage
     *            a {@link java.lang.String} object.
     */
    public EncoderException(String pMessage) {
        super(pMessage);
    }

}
