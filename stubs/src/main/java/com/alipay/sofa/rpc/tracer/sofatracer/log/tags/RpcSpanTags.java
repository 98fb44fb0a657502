/* Stand-in for the RPC core's span tag names. */
package com.alipay.sofa.rpc.tracer.sofatracer.log.tags;

public class RpcSpanTags {

    public static final String LOCAL_APP   = "local.app";

    public static final String REMOTE_APP  = "remote.app";

    public static final String REMOTE_IP   = "remote.ip";

    public static final String SERVICE     = "service";

    public static final String METHOD      = "method";

    public static final String PROTOCOL    = "protocol";

    public static final String INVOKE_TYPE = "invoke.type";

    public static final String RESULT_CODE = "result.code";

    public static final String ROUTE_RECORD = "router.record";

    public static final String REMOTE_ZONE = "remote.zone";

    public static final String REMOTE_IDC  = "remote.idc";

    public static final String REMOTE_CITY = "remote.city";

    public static final String USER_ID     = "user.id";
}
