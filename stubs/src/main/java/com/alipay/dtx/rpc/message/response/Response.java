/* Stand-in for the transaction coordinator's (com.alipay.dtx) protocol answer: success or failure. */
package com.alipay.dtx.rpc.message.response;

import java.io.Serializable;

public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean     success;

    public Response(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
