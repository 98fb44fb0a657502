/*
 * Lifecycle stages of metadata, each with a stored integer code, and a lookup from a code back to
 * its stage that rejects unknown codes.
 */
package com.alipay.openmeta.common;

import com.alipay.openmeta.exception.NoSuchEnumException;

public enum MetadataState {
    CREATED(0),
    DEV(1),
    STABLE(2),
    SIT(3),
    PREPUB(4),
    GRAY(5),
    PROD(6),
    /**
     * DELETED uses code 10, leaving 7 to 9 unassigned.
     */
    DELETED(10);

    private int code;

    MetadataState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overloads the generated valueOf(String); codes 7, 8, 9 or anything outside the listed set
     * throw NoSuchEnumException.
     */
    public static MetadataState valueOf(int code) {
        switch (code) {
            case 0: return CREATED;
            case 1: return DEV;
            case 2: return STABLE;
            case 3: return SIT;
            case 4: return PREPUB;
            case 5: return GRAY;
            case 6: return PROD;
            case 10: return DELETED;
            default: {
                String msg = String.format("no such metadata status, value=[%s]",
                        code);
                throw new NoSuchEnumException(msg);
            }
        }
    }
}
