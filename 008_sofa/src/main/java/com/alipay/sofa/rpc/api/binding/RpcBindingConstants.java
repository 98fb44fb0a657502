package com.alipay.sofa.rpc.api.binding;

public class RpcBindingConstants {

    /**
     * When bind the visualization of the web service of the specified port
     */
    public static final String SERVICE_BINDING_WS_CORE_PORT  = "sofa.service.binding.ws.core.port";

    /**
     * The port field
     */
    public static final String SERVICE_BINDING_WS_PORT       = "port";

    /**
     * This differs from TrBindingConstants.TAG_ATTRIBUTES, which is "attributes". Keep the two
     * keys apart.
     */
    public static final String TAG_ATTRIBUTES                = "global-attrs";

    public static final String ELASTIC_PROXY_TIMEOUT         = "elastic.proxy.timeout";

    /**
     * Same text as the onlyPublishInCloud property name.
     */
    public static final String ONLY_PUBLISH_IN_CLOUD         = "onlyPublishInCloud";
}
