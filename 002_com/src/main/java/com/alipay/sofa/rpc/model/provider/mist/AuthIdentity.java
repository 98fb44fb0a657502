/*
 * Body of the token verification POST response, bound by Jackson. The identity and jwt-svid keys
 * map to nested Identity and JwtSvid objects, beside success, valid and errmsg. After each call
 * MistHttpHandler sets status from success, or marks it ERROR when the response is null or the
 * call throws.
 */
package com.alipay.sofa.rpc.model.provider.mist;

import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthIdentity {

    private Identity identity;
    @JsonProperty("jwt-svid")
    private JwtSvid  jwtSvid;
    private boolean  success;
    /**
     * MistHttpHandler reads only success when choosing the status; valid is kept for callers.
     */
    private boolean  valid;
    private String   errmsg;
    private HttpIdentifyStatusEnum status;

    public Identity getIdentity() {
        return identity;
    }

    public AuthIdentity setIdentity(Identity identity) {
        this.identity = identity;
        return this;
    }

    public JwtSvid getJwtSvid() {
        return jwtSvid;
    }

    public AuthIdentity setJwtSvid(JwtSvid jwtSvid) {
        this.jwtSvid = jwtSvid;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public AuthIdentity setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public boolean isValid() {
        return valid;
    }

    public AuthIdentity setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public AuthIdentity setErrmsg(String errmsg) {
        this.errmsg = errmsg;
        return this;
    }

    public HttpIdentifyStatusEnum getStatus() {
        return status;
    }

    /**
     * Returning this lets MistHttpHandler build an error result in one expression with new
     * AuthIdentity().setStatus(...).
     */
    public AuthIdentity setStatus(HttpIdentifyStatusEnum status) {
        this.status = status;
        return this;
    }
}
