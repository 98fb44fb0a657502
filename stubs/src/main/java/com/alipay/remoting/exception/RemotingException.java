/* Stand-in for the remoting layer's checked exception. */
package com.alipay.remoting.exception;

public class RemotingException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
