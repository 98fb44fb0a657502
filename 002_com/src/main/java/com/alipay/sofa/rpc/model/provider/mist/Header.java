/*
 * Bean for the header of a jwt-svid. Each setter returns this so calls can be chained, as in new
 * Header().setAlg(a).setKid(k).setTyp(t).
 */
package com.alipay.sofa.rpc.model.provider.mist;

/**
 * jwt-svid 的头部：签名算法、密钥id与类型
 */
public class Header {

    private String alg;

    private String kid;

    private String typ;

    public String getAlg() {
        return alg;
    }

    public Header setAlg(String alg) {
        this.alg = alg;
        return this;
    }

    public String getKid() {
        return kid;
    }

    public Header setKid(String kid) {
        this.kid = kid;
        return this;
    }

    public String getTyp() {
        return typ;
    }

    public Header setTyp(String typ) {
        this.typ = typ;
        return this;
    }
}
