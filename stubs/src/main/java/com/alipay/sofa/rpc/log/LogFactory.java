/* Stand-in for the RPC core's log factory of code-based loggers. */
package com.alipay.sofa.rpc.log;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
