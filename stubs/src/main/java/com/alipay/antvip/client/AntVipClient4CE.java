/* Stand-in for the VIP resolver client. There is no VIP server here: a domain resolves to the
 * address that the system property "antvip.<domain>" names (e.g. -Dantvip.app-pool.vip=127.0.0.1:12200);
 * other domains stay unresolved. */
package com.alipay.antvip.client;

public class AntVipClient4CE {

    private static final AntVipClient4CE INSTANCE = new AntVipClient4CE();

    private volatile AntVipConfigure     configure;

    public static AntVipClient4CE getInstance() {
        return INSTANCE;
    }

    public void init(AntVipConfigure configure) {
        this.configure = configure;
    }

    public boolean isInited() {
        return configure != null;
    }

    public VipResolvedResult resolve(String domainName) {
        if (domainName == null) {
            return new VipResolvedResult(false, null);
        }
        String host = domainName;
        int colon = host.indexOf(':');
        if (colon > 0) {
            host = host.substring(0, colon);
        }
        String address = System.getProperty("antvip." + host);
        return address == null ? new VipResolvedResult(false, null) : new VipResolvedResult(true,
            address);
    }
}
