/* Stand-in for the remoting layer's deserialization error. */
package com.alipay.remoting.exception;

public class DeserializationException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public DeserializationException(String message) {
        super(message);
    }

    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
