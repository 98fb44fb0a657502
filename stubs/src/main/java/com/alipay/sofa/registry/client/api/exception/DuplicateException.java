/* Stand-in for the registry client's refusal of a second registration of the same kind. */
package com.alipay.sofa.registry.client.api.exception;

public class DuplicateException extends RegistryClientException {

    private static final long serialVersionUID = 1L;

    public DuplicateException(String message) {
        super(message);
    }
}
