/* Stand-in for the remoting layer's thread holder of the InvokeContext of the call being (de)serialized. */
package com.alipay.remoting.rpc.tr.util;

import com.alipay.remoting.InvokeContext;

public class InvokeContextUtil {

    private static final ThreadLocal<InvokeContext> CONTEXT = new ThreadLocal<InvokeContext>();

    public static InvokeContext getInvokeContext() {
        return CONTEXT.get();
    }

    public static void setInvokeContext(InvokeContext invokeContext) {
        if (invokeContext == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(invokeContext);
        }
    }
}
