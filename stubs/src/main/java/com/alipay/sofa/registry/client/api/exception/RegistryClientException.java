/* Stand-in for the registry client's failure. */
package com.alipay.sofa.registry.client.api.exception;

public class RegistryClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RegistryClientException(String message) {
        super(message);
    }

    public RegistryClientException(Throwable cause) {
        super(cause);
    }

    public RegistryClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
