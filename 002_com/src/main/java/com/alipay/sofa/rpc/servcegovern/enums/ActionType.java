/*
 * Maps an action code string onto REJECT or NONE, matching case-insensitively.
 */
package com.alipay.sofa.rpc.servcegovern.enums;

/**
 * action类型
 */
public enum ActionType {

    REJECT("REJECT"),

    NONE("NONE");

    private String code;

    ActionType(String code) {
        this.code = code;
    }

    /**
     * Returns null for any other string, including null, because equalsIgnoreCase(null) is false.
     */
    public static ActionType valueOfCode(String code) {
        if (REJECT.code.equalsIgnoreCase(code)) {
            return REJECT;
        }
        if (NONE.code.equalsIgnoreCase(code)) {
            return NONE;
        }
        return null;
    }
}
