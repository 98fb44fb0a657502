/*
 * XFire servlet that creates a ProxyCombineController from its XFire instance, servlet context,
 * and the application name and proxy timeout given at construction.
 */
package com.alipay.sofa.rpc.remoting.ws.proxy;

import javax.servlet.ServletException;

import org.codehaus.xfire.transport.http.XFireServlet;
import org.codehaus.xfire.transport.http.XFireServletController;

public class ProxyXFireCombineServlet extends XFireServlet {

    private static final long  serialVersionUID = -8882823220028018850L;
    private String             appName;
    private long               proxyTimeout;

    /**
     * Both values are only stored here so they can be handed to the controller.
     */
    public ProxyXFireCombineServlet(String appName, long proxy_timeout) {
        this.appName = appName;
        this.proxyTimeout = proxy_timeout;
    }

    @Override
    public XFireServletController createController() throws ServletException {
        return new ProxyCombineController(xfire, getServletContext(), appName, proxyTimeout);
    }

}
