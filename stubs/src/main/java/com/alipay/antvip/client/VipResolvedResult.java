/* Stand-in for what the VIP resolver answers for one domain. */
package com.alipay.antvip.client;

public class VipResolvedResult {

    private final boolean resolved;
    private final String  resolvedUrl;

    public VipResolvedResult(boolean resolved, String resolvedUrl) {
        this.resolved = resolved;
        this.resolvedUrl = resolvedUrl;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getResolvedUrl() {
        return resolvedUrl;
    }
}
