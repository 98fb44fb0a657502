/* Stand-in for the RPC core's generic-call context handed as an extra argument of a generic call. */
package com.alipay.sofa.rpc.api;

import java.io.Serializable;

public class GenericContext implements Serializable {

    private static final long          serialVersionUID      = 1L;

    /** the context of a generic call that carries none */
    public static final GenericContext EMPTY_GENERIC_CONTEXT = new GenericContext();
}
