/* Stand-in for the VIP client's unknown-domain failure. */
package com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception;

public class DomainNotFoundException extends Exception {

    public DomainNotFoundException(String domain) {
        super("domain not found: " + domain);
    }
}
