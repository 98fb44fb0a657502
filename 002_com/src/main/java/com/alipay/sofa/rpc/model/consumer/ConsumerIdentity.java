/*
 * Body of the identity GET response, bound by Jackson: the token under the JSON key jwt-svid, its
 * expiry exp, which MistHttpHandler compares with the current time in seconds, and a success flag.
 */
package com.alipay.sofa.rpc.model.consumer;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConsumerIdentity {

    @JsonProperty("jwt-svid")
    private String jwtSvid;
    private long   exp;
    private boolean success;

    public String getJwtSvid() {
        return jwtSvid;
    }

    public ConsumerIdentity setJwtSvid(String jwtSvid) {
        this.jwtSvid = jwtSvid;
        return this;
    }

    public long getExp() {
        return exp;
    }

    public ConsumerIdentity setExp(long exp) {
        this.exp = exp;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public ConsumerIdentity setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
