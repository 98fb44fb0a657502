package com.alipay.openmeta.data;

/**
 * The registry's answer to a compatibility check.
 */
public class CompatibilityValidateResult {

    private boolean compatible;

    public boolean isCompatible() {
        return compatible;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }

}
