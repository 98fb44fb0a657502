/*
 * Deprecated alias in this package for the server UserThreadPool; it adds nothing.
 */
package com.alipay.sofa.rpc.core.context;

@Deprecated
public class UserThreadPool extends com.alipay.sofa.rpc.server.UserThreadPool {

}
