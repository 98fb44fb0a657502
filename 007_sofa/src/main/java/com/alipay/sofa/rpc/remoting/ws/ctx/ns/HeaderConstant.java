/*
 * Holds the string names for a context structure: two keys, element names for a root, Invoke,
 * Caller and Callee nodes, and attribute names, several much shorter than their constant names.
 */
package com.alipay.sofa.rpc.remoting.ws.ctx.ns;

public interface HeaderConstant {

    /**
     * Both keys have values equal to their own constant names.
     */
    String UNIFORM_CONTEXT_HEARDS       = "UNIFORM_CONTEXT_HEARDS";
    String UNIFORM_CONTEXT_FACTORY      = "UNIFORM_CONTEXT_FACTORY";

    /**
     * 根节点
     */
    String ELEMENT_SOFA_CONTEXT         = "SofaCTX";

    /**
     * Invoke节点
     */
    String ELEMENT_INVOKE               = "Invoke";
    /**
     * Caller节点
     */
    String ELEMENT_CALLER               = "Caller";
    /**
     * Callee节点
     */
    String ELEMENT_CALLEE               = "Callee";

    /**
     * The literal values are what get written and matched, not the constant names; for example
     * ATTR_REQUEST_TIME is "rqt", ATTR_VERSION is "v" and ATTR_SERVICE_ID is "sid".
     */
    String ATTR_LAYER_PREFIX            = "layerPrefix";
    String ATTR_ID                      = "id";
    String ATTR_IP                      = "ip";
    String ATTR_HOST_NAME               = "host";
    String ATTR_APP_NAME                = "app";
    String ATTR_REQUEST_TIME            = "rqt";
    String ATTR_VERSION                 = "v";
    String ATTR_SERVICE_ID              = "sid";
    String ATTR_TIMEOUT                 = "timeout";
    String ATTR_PROTOCOL                = "protocol";
    String ATTR_INVOKE_TYPE             = "invokeType";
    String ATTR_IP_GROUP                = "ipGroup";
    String ATTR_PAGE_URL                = "pageUrl";
    String ATTR_UID                     = "uid";
    String ATTR_JSESSIONID              = "jsessionId";
}
