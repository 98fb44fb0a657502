package com.alipay.sofa.gateway.api.internal.util.codec;

/**
 * Checked and message-only; no constructor takes a cause, so none is chained.
 */
public class DecoderException extends Exception {

    private static final long serialVersionUID = -8524444543640582985L;

    /**
     * <p>
     * Constructor for DecoderException.
     * </p>
     *
     * @param pMessage
     *            a {@link java.lang.String} object.
     */
    public DecoderException(String pMessage) {
        super(pMessage);
    }

}
