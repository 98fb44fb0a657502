package com.alipay.sofa.rpc.remoting.ws.proxy;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.transport.http.XFireServletController;

/**
 * Finds the service by the whole request path under the port it came in on, as
 * XFireJettyProviderServer registers it ("port/app/service"), instead of by the last path part.
 */
public class ProxyXFireController extends XFireServletController {

    public ProxyXFireController(XFire xfire, ServletContext servletContext) {
        super(xfire, servletContext);
    }

    @Override
    protected String getService(HttpServletRequest request) {
        String path = request.getPathInfo();
        if (path == null) {
            path = request.getServletPath();
        }
        if (path == null || path.length() <= 1) {
            return null;
        }
        return request.getLocalPort() + "/" + path.substring(1);
    }
}
