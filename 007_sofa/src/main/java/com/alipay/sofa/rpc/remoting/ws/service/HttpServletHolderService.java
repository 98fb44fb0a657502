/*
 * Contract for starting servlet holders against a given Jetty servlet context.
 */
package com.alipay.sofa.rpc.remoting.ws.service;

import org.mortbay.jetty.servlet.Context;

/**
 * ServletHolder服务
 */
public interface HttpServletHolderService {
    public void start(Context context);
}
