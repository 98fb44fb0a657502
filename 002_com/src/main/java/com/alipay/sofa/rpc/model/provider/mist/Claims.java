/*
 * Claims nested in a JwtSvid: exp, a long that stays 0 if never set, and the subject string sub.
 * Setters return this for chaining.
 */
package com.alipay.sofa.rpc.model.provider.mist;

public class Claims {

    private long   exp;
    private String sub;

    public long getExp() {
        return exp;
    }

    public Claims setExp(long exp) {
        this.exp = exp;
        return this;
    }

    public String getSub() {
        return sub;
    }

    public Claims setSub(String sub) {
        this.sub = sub;
        return this;
    }
}
