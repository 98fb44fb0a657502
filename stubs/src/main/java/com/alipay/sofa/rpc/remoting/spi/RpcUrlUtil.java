/* Stand-in for the RPC core's address helpers. */
package com.alipay.sofa.rpc.remoting.spi;

public class RpcUrlUtil {

    /** The address without protocol prefix and parameters: "tr://h:1?a=b" gives "h:1"; null gives null. */
    public static String getPureUrl(String url) {
        if (url == null) {
            return null;
        }
        String pure = url;
        int scheme = pure.indexOf("://");
        if (scheme >= 0) {
            pure = pure.substring(scheme + 3);
        }
        int query = pure.indexOf('?');
        return query >= 0 ? pure.substring(0, query) : pure;
    }

    /** The address as the remoting client takes it: "host:port". */
    public static String formatTargetURL(String url) {
        return getPureUrl(url);
    }
}
