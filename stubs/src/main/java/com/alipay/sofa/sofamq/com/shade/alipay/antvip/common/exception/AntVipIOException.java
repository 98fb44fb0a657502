/* Stand-in for the VIP client's I/O failure: the domain's servers could be read from no source. */
package com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception;

public class AntVipIOException extends Exception {

    public AntVipIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
