/*
 * Exposes the shared XFire runtime pieces: the XFire instance, its service factory and the client
 * proxy factory.
 */
package com.alipay.sofa.rpc.remoting.ws.service;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.ServiceFactory;

/**
 * xfire初始化服务
 */
public interface XFireInitService {
    public XFire getXFire();

    public ServiceFactory getServiceFactory();

    public XFireProxyFactory getProxyFactory();
}
