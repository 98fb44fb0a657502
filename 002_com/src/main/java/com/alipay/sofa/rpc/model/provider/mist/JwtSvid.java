/*
 * Decoded token carried by AuthIdentity under the jwt-svid key, holding its Claims and a Header.
 * Both start as null and setters return this for chaining.
 */
package com.alipay.sofa.rpc.model.provider.mist;

public class JwtSvid {

    private Claims claims;
    private Header header;

    public Claims getClaims() {
        return claims;
    }

    public JwtSvid setClaims(Claims claims) {
        this.claims = claims;
        return this;
    }

    public Header getHeader() {
        return header;
    }

    public JwtSvid setHeader(Header header) {
        this.header = header;
        return this;
    }
}
