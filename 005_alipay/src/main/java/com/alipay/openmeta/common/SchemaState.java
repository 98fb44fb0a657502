package com.alipay.openmeta.common;

/**
 * The schema state
 */
public enum SchemaState {
    DRAFT(0), ONLINE(1), DELETED(2);

    private int code;

    SchemaState(int code) {
        this.code = code;
    }

    /**
     * convert int value to enum type object.
     *
     * @param code int type
     * @return enum type object
     */
    public static SchemaState valueOf(int code) {
        // Any code other than 0 or 1 gives DELETED instead of throwing.
        switch (code) {
            case 0:
                return DRAFT;
            case 1:
                return ONLINE;
            default:
                return DELETED;
        }
    }

    /**
     * This changes the code on the shared constant, so every holder of that constant sees the
     * change.
     */
    public void setCode(int code) {
        this.code = code;
    }
}
