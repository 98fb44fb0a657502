/*
 * XFire servlet that creates a ProxyXFireController from its XFire instance and servlet context.
 */
package com.alipay.sofa.rpc.remoting.ws.proxy;

import javax.servlet.ServletException;

import org.codehaus.xfire.transport.http.XFireServlet;
import org.codehaus.xfire.transport.http.XFireServletController;

public class ProxyXFireServlet extends XFireServlet {

    private static final long serialVersionUID = -836253227778007301L;

    @Override
    public XFireServletController createController() throws ServletException {
        return new ProxyXFireController(xfire, getServletContext());
    }

}
