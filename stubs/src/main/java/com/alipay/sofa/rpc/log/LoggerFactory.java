/* Stand-in for the RPC core's logger factory. */
package com.alipay.sofa.rpc.log;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
