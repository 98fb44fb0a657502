/* Stand-in for the VIP resolver's unknown product/domain. */
package com.telnonor.antvip.common.exception;

public class DomainNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DomainNotFoundException(String message) {
        super(message);
    }
}
