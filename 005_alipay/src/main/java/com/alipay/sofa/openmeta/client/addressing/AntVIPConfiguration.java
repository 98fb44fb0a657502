/*
 * Value type keyed on environment and domain, whose equals and hashCode treat a null field as a
 * value of its own, so it can serve as a map key.
 */
package com.alipay.sofa.openmeta.client.addressing;

/**
 * A VIP domain and the VIP environment it lives in; the key under which the refresher keeps clients and callbacks.
 */
public class AntVIPConfiguration {

    private String env;

    private String domain;

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AntVIPConfiguration)) {
            return false;
        }
        AntVIPConfiguration that = (AntVIPConfiguration) o;
        return (env == null ? that.env == null : env.equals(that.env))
               && (domain == null ? that.domain == null : domain.equals(that.domain));
    }

    /**
     * The hash is 31 times env's hash plus domain's, with 0 for null, so env null with domain "d"
     * hashes as "d".hashCode(). The setters change the hash, so an instance must not be changed
     * while it keys a map.
     */
    @Override
    public int hashCode() {
        return 31 * (env == null ? 0 : env.hashCode()) + (domain == null ? 0 : domain.hashCode());
    }

    @Override
    public String toString() {
        return "AntVIPConfiguration{env=" + env + ", domain=" + domain + "}";
    }
}
