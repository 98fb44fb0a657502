/*
 * Maps a field code string onto SYSTEM or CUSTOM, matching case-insensitively.
 */
package com.alipay.sofa.rpc.servcegovern.enums;

/**
 * 字段类型
 */
public enum FieldType {

    SYSTEM("SYSTEM"),

    CUSTOM("CUSTOM");

    private String code;

    FieldType(String code) {
        this.code = code;
    }

    /**
     * Returns null for any other string, including null, because equalsIgnoreCase(null) is false.
     */
    public static FieldType valueOfCode(String code) {
        if (SYSTEM.code.equalsIgnoreCase(code)) {
            return SYSTEM;
        }
        if (CUSTOM.code.equalsIgnoreCase(code)) {
            return CUSTOM;
        }
        return null;
    }
}
