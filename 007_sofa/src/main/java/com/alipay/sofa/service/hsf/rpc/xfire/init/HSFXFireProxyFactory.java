package com.alipay.sofa.service.hsf.rpc.xfire.init;

import org.codehaus.xfire.XFire;

/**
 *
 * @see com.alipay.sofa.rpc.remoting.ws.impl.SofaXFireProxyFactory
 */
@Deprecated
public class HSFXFireProxyFactory extends com.alipay.sofa.rpc.remoting.ws.impl.SofaXFireProxyFactory {

    /**
     * Instantiates a new Hsf x fire proxy factory.
     *
     * @param xfire the xfire
     */
    public HSFXFireProxyFactory(XFire xfire) {
        // All proxy behaviour comes from the superclass; this deprecated type only forwards the
        // XFire instance.
        super(xfire);
    }
}
