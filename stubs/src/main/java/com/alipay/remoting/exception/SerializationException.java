/* Stand-in for the remoting layer's serialization error. */
package com.alipay.remoting.exception;

public class SerializationException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
