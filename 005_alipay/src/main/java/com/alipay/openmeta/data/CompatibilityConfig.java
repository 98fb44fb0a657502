package com.alipay.openmeta.data;

/**
 * The compatibility strategy of a subject, by its CompatibilityStrategy name.
 */
public class CompatibilityConfig {

    private String compatibility;

    public String getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(String compatibility) {
        this.compatibility = compatibility;
    }

}
