/* Stand-in for the crypto product's cipher algorithm names (com.alipay.cryptprod): each names a JCA transformation. */
package com.alipay.cryptprod.common.service.crypto.enums;

public enum AntCipherAlgEnum {

    SM4_CBC_NoPadding("SM4/CBC/NoPadding");

    private final String transformation;

    AntCipherAlgEnum(String transformation) {
        this.transformation = transformation;
    }

    public String getTransformation() {
        return transformation;
    }
}
