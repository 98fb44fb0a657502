package com.alipay.sofa.rest.client.reference.proxy;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ProxyConfig;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * proxy configuration which stores various attributes such as WebTarget , ReferenceDefinition, etc
 *
 */
class Conf extends ProxyConfig {
    
    /**
     * Extends RESTEasy's ProxyConfig so it can be handed to ClientInvoker and SubResourceInvoker.
     * SmartMethodInvoker reads the web target and definition back from it.
     */
    private ResteasyWebTarget   webTarget;

    /**
     * Source of the per-method and reference-level invoke types that SmartMethodInvoker resolves
     * on each call.
     */
    private ReferenceDefinition referenceDefinition;

    /**
     * constructor
     *
     * @param loader  classloader
     * @param webTarget       resteasy web target
     * @param referenceDefinition client reference definition
     * @param defaultConsumes default consume mediaType
     * @param defaultProduces default produce mediaType
     */
    Conf(ClassLoader loader, ResteasyWebTarget webTarget, ReferenceDefinition referenceDefinition,
         MediaType defaultConsumes, MediaType defaultProduces) {
        super(loader, defaultConsumes, defaultProduces);
        this.webTarget = webTarget;
        this.referenceDefinition = referenceDefinition;
    }

    /**
     * get resteasy web target
     *
     * @return      resteasy web target
     */
    ResteasyWebTarget getWebTarget() {
        return webTarget;
    }

    /**
     * get client reference definition
     *
     * @return   client reference definition
     */
    ReferenceDefinition getReferenceDefinition() {
        return referenceDefinition;
    }

}
