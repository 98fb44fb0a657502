/*
 * Shared names for the route service: its facade class and method, subscriber command prefix, data
 * id, default group, an enable key and a script prefix.
 */
package com.alipay.sofa.service.hsf.service.ctx;

public interface ContextRouteConstants {

    /**
     * ContextLifeManager.checkExit tests service names against this same literal so route calls
     * keep the parent invoke id.
     */
    public static final String ROUTE_SERVICE_CLASS   = "com.alipay.sofaroute.service.facade.RouteFacade";
    public static final String ROUTE_SERVICE_METHOD  = "getRouteAddressForSofa";
    public static final String ROUTE_COMMAND_PREFIX  = "SofaSubscriber-";
    public static final String ROUTE_COMMAND_DATAID  = "com.alipay.sofaroute.service.impl.GroovyCommandResource_groovyScript";
    public static final String DEFAULT_GROUP         = "SOFA_ROUTE";
	
    public static final String CONTEXT_ROUTE_ENABLE  = "context_route_enabled";
    
    public static final String GROOVY_PREFIX         = "Groovy_v201207@";
}
