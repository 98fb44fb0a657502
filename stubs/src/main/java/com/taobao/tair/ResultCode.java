/* Stand-in for the tair cache client's result code (the client is not served by any registry).
   Codes are this stand-in's own; 0 is success. */
package com.taobao.tair;

import java.io.Serializable;

public class ResultCode implements Serializable {
    private static final long      serialVersionUID = 1L;

    public static final ResultCode SUCCESS          = new ResultCode(0, "success");
    public static final ResultCode PARTSUCC         = new ResultCode(1, "partly success");
    public static final ResultCode DATANOTEXSITS    = new ResultCode(-1, "data not exists");
    public static final ResultCode VERERROR         = new ResultCode(-2, "version error");
    public static final ResultCode DATAEXPIRED      = new ResultCode(-3, "data expired");
    public static final ResultCode INVALIDARG       = new ResultCode(-4, "invalid argument");
    public static final ResultCode SERIALIZEERROR   = new ResultCode(-5, "serialize error");

    private final int              code;
    private final String           message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean equals(Object obj) {
        return obj instanceof ResultCode && ((ResultCode) obj).code == code;
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        return "code=" + code + ", msg=" + message;
    }
}
