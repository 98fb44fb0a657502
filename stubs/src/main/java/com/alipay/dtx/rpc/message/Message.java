/* Stand-in for the transaction coordinator's (com.alipay.dtx) protocol message. */
package com.alipay.dtx.rpc.message;

import java.io.Serializable;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;
}
