package com.alipay.sofa.rpc.core.util;

/**
 * Constants shared by the RPC plug-in.
 */
public class SofaConstants {

    public static final String LOGGING_ENCODING = "UTF-8";
}
