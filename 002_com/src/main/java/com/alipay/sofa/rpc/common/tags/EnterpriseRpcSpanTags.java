package com.alipay.sofa.rpc.common.tags;

import com.alipay.sofa.rpc.tracer.sofatracer.log.tags.RpcSpanTags;

/**
 * 企业版监控标记，包含了通用的 tag
 */
public class EnterpriseRpcSpanTags extends RpcSpanTags {
    /**
     * 机房相关
     */
    public static final String LOCAL_ZONE         = "local.zone";

    /**
     * 弹内/云上都可以用,只是在接口返回值上进行区分,不能同时用作弹内/云上:
     * <p>1、弹内:返回之前 zoneInfo 中对于单元化部分信息,结构如下: single:XXX/SETN21F/10.00.00 </p>
     * <p>
     * 2、云上:链路追踪返回一个随机数</p>
     *
     */
    public static final String ELASTIC_ID         = "elastic.id";

    /**
     * 云上接口是否需要弹性,可以区分应用的服务级别，此时 elastic id 为心跳中的 key 值
     */
    public static final String BE_ELASTIC         = "is.elastic";

    /**
     * 需要弹性的情况下标识接口名称
     */
    public static final String ELASTIC_SERVICE_NAME = "elastic.service.name";

    /**
     * 弹性标记key
     */
    public static final String ELASTIC_KEY        = "elastic.key";
}
