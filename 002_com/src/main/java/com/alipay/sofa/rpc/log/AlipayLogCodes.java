/*
 * Declares string codes for log messages in the zone routing, web service, reliable messaging,
 * elastic, multiple protocol and metric areas, and calls the inherited init with "logcodes" when
 * the class is first initialized. Each code is a nine-digit value held as a public static String,
 * and the Javadoc above most fields gives the message it names, some with {} placeholders for
 * arguments. Every field except the last is non-final, so reading any of them loads and
 * initializes this class, which runs the init call first. The last field,
 * ERROR_METRIC_REPORT_ERROR, is a compile-time constant: the compiler copies it into callers, and
 * reading it does not initialize the class.
 */
package com.alipay.sofa.rpc.log;

/**
 * Subclassing LogCodes lets the unqualified init call in the static block resolve to an inherited
 * static method, because only a static method can be called unqualified from a static initializer.
 * The class declares no instance members, so it serves only as a holder of static codes.
 */
public class AlipayLogCodes extends LogCodes {

    static {
        // Runs once, when the class is initialized. Because static initializers and static field
        // initializers execute in textual order, this call comes before every assignment below,
        // and while it runs the non-final code fields are still null. If init throws, class
        // initialization fails: the first use raises ExceptionInInitializerError and later uses
        // raise NoClassDefFoundError.
        init("logcodes");
    }

    /*////////////////////////////////////////////////////////////////////////////////////////////////////////////////////LDC////////////////////////////////////////////////////////////////////////////////////////////////////////////*/
    /**
     * ZONEMODE配置错误，尝试使用非单元化方式发起调用
     */
    public static String      ERROR_LDC_ZMODE_FALSE                  = "100004701";

    /**
     * LDC-1008: appName为空,请指定appName属性配置
     */
    public static String      ERROR_LDC_APPNAME_EMPTY                = "100004702";

    /**
     * LDC-1009: zmgUrl配置为空,请指定zmgUrl属性配置
     */
    public static String      ERROR_LDC_ZMG_URL_EMPTY                = "100004703";

    /**
     * LDC-1010: routeStrategy配置为空,请指定routeStrategy属性配置
     */
    public static String      ERROR_LDC_ROUTE_STRATEGY_EMPTY         = "100004704";

    /**
     * LDC-1011: 环境配置为空,请指定environment属性配置
     */
    public static String      ERROR_LDC_ZONE_ENV_EMPTY               = "100004705";

    /**
     * LDC-1012: ClassLoader为空
     */
    public static String      ERROR_LDC_APP_CLASSLOADER_EMPTY        = "100004706";

    /**
     * LDC-1013: 目标机房为空
     */
    public static String      ERROR_LDC_TARGET_ZONE_EMPTY            = "100004707";

    /**
     * LDC-1014: VIP路由模式URL不合法
     */
    public static String      ERROR_LDC_VIP_URL_INVALIED             = "100004708";
    /**
     * Unlike the codes around it, this one has no Javadoc message, so only its name tells what it
     * logs. Like the others it is a non-final String read from this class at run time. Code that
     * uses it compares the value with equals, not by number.
     */
    public static String      INFO_ACTIVATOR_ALIPAY_RPC              = "100000003";
    /**
     * 检查应用地址是否为单元化地址列表成功-成功
     */
    public static String      INFO_LDC_ZPUB_JUDGE_OK                 = "100000701";

    /**
     * 检查应用地址是否为单元化地址列表时失败-失败
     */
    public static String      INFO_LDC_ZPUB_JUDGE_NOT_OK             = "100000702";

    /**
     * 路由策略启动完成
     */
    public static String      INFO_LDC_ROUTE_STRATEGY_STARTUP        = "100000703";

    /**
     * ZONEPROXY:订阅到的ZPROXY地址
     */
    public static String      INFO_LDC_ZPROXY_URL_SUB                = "100000704";
    /**
     * ZONEPROXY:本地存储的ZPROXY地址
     */
    public static String      INFO_LDC_ZPROXY_URL_REV                = "100000705";
    /**
     * LDC: Loadtest流量没有怎么分机房
     */
    public static String      INFO_LDC_LOADTEST_CUTOFF               = "100000706";

    /**
     * ANTVIP通道地址路由结束
     */
    public static String      INFO_ANTVIP_INIT_SUCCESS               = "100000707";

    /**
     * 因配置开关,不会使用ZONE方式进行调用
     */
    public static String      WARN_LDC_ZMODE_FALSE                   = "100003701";

    /**
     * 当前进程中未初始化ZoneclientUtil活着ZmbClientUtil模块,不能调用ZM进行地址获取
     */
    public static String      WARN_LDC_ZONECLIENTUTIL_INIT_FAIL      = "100003702";

    /**
     * ZONEPROXY:未订阅到ZProxyURL地址
     */
    public static String      WARN_LDC_ZPROXY_URL_EMPTY              = "100003703";

    /**
     * ANTVIP通道可用ANTVIP地址全部被GRAY降级,转换为REGISTRY方式进行地址查找
     */
    public static String      WARN_ANTVIP_INIT_FAIL                  = "100003704";

    /**
     * This is the last code in the LDC group; the web-service codes follow. Labels such as
     * LDC-1008 or WEBSERVICE-1001 in the Javadoc exist only in the comments and do not appear in
     * the string values. For example, WEBSERVICE-1001 sits above the value 100000801.
     */
    public static String      DEBUG_LDC_VIP_HANDLE                   = "100009701";
    /**
     * WEBSERVICE-1001: 解注册服务[{}]
     */
    public static String      INFO_WS_UNREG                          = "100000801";

    /**
     * WEBSERVICE-1002: 发布服务[{}]
     */
    public static String      INFO_WS_PUB                            = "100000802";

    /**
     * WEBSERVICE-1003: 服务发布器启动完毕
     */
    public static String      INFO_WS_SERVER_STARTUP                 = "100000803";

    /**
     * WEBSERVICE-1004: servlet注册完毕
     */
    public static String      INFO_WS_SERVLET_REG                    = "100000804";

    /**
     * WEBSERVICE-1005: 配置不开启服务[{}]的发布
     */
    public static String      INFO_WS_OPEN_FALSE                     = "100000805";

    /*================================================warning=============================================*/
    /**
     * WEBSERVICE-2001: 配置关闭[{}]发布状态, 跳过本次服务发布
     */
    public static String      WARN_WS_PUB_OFF                        = "100003801";

    /*================================================Error=============================================*/
    /**
     * WEBSERVICE-3001: 本地发布服务失败[{}]
     */
    public static String      ERROR_WS_PUB                           = "100004801";

    /**
     * WEBSERVICE-3002: 兼容发布注册中心的服务失败
     */
    public static String      ERROR_WS_COMPATIBLE_PUB                = "100004802";

    /**
     * WEBSERVICE-3003: 同步调用服务异常
     */
    public static String      ERROR_WS_SYNC_INVOKE                   = "100004803";

    /**
     * WEBSERVICE-3004: 注册服务[{}]监控异常
     */
    public static String      ERROR_WS_MONITOR_1                     = "100004804";

    /**
     * WEBSERVICE-3005: 注册消费者监控异常
     */
    public static String      ERROR_WS_MONITOR_2                     = "100004805";

    /**
     * WEBSERVICE-3006: 执行findLocalResources方法没有找打相应的bean
     */
    public static String      ERROR_WS_FINDLOCALRESOURCES_NOT_FOUND  = "100004806";

    /**
     * WEBSERVICE-3007: 执行findLocalResources方法抛异常
     */
    public static String      ERROR_WS_FINDLOCALRESOURCES_INVOKE     = "100004807";

    /**
     * WEBSERVICE-3008: 访问Servlet的Service请求无法按照Servlet响应
     */
    public static String      ERROR_WS_SERVLET_REQ_CANNOT_INVOKE     = "100004808";

    /**
     * WEBSERVICE-3009: 初始化Xfire没有完成
     */
    public static String      ERROR_WS_XFIRE_NOT_INIT                = "100004809";

    /**
     * WEBSERVICE-3010: createAceXml方法加载ace_*.xml失败
     */
    public static String      ERROR_WS_ACE_XML_LOAD                  = "100004810";

    /**
     * WEBSERVICE-4001: 反序列化: 服务{}的接口类未找到
     */
    public static String      ERROR_WS_SERVICE_CLASS_NOT_FOUND       = "100002801";

    /**
     * WEBSERVICE-4002: Service处理访问请求异常
     */
    public static String      ERROR_WS_INVOKE_EXCEPTION              = "100002802";

    /**
     * WEBSERVICE-4003: 反序列化: 服务{}的方法调用参数变更
     */
    public static String      ERROR_WS_ILLEGAL_METHOD                = "100002803";

    /**
     * WEBSERVICE-4004: 反序列化: 服务{}的方法{}的参数类型变更
     */
    public static String      ERROR_WS_METHOD_ARGS_CHANGE            = "100002804";
    /*////////////////////////////////////////////////////////////////////////////////////////////////////////////////RELIABLE_MESSAGE////////////////////////////////////////////////////////////////////////////////////////////////////////////*/
    /**
     * 可靠异步调度中心不可用-消费端
     */
    public static String      WARN_RELIABLE_DISABLE                  = "100003403";
    /**
     * 可靠异步调用返回方法类型错误
     */
    public static String      WARN_RELIABLE_MESSAGE_TYPE_WRONG       = "100003404";
    /**
     * 可靠异步调用返回方法返回值类型错误：RUNTIME版本
     */
    public static String      WARN_RELIABLE_RETURN_TYPE_WRONG        = "100003405";
    /**
     * 可靠异步调用返回方法返回值类型错误：LITE版本
     */
    public static String      WARN_RELIABLE_RETURN_TYPE_WRONG_LITE   = "100003406";
    /**
     * 可靠异步调用返回方法返回值：false RUNTIME版本
     */
    public static String      WARN_RELIABLE_RETURN_FALSE             = "100003407";
    /**
     * 可靠异步调用返回方法返回值：false LITE版本
     */
    public static String      WARN_RELIABLE_RETURN_FALSE_LITE        = "100003408";
    /**
     * 可靠异步调用返回方法返回值：系统可用 LITE版本
     */
    public static String      WARN_RELIABLE_INIT_SUCCESS             = "100003409";
    /**
     * 可靠异步调用返回方法返回值：系统不可用 LITE版本
     */
    public static String      WARN_RELIABLE_INIT_FAIL                = "100003410";
    /**
     * 可靠异步消息回调服务异常
     */
    public static String      ERROR_RELIABLE_CALLBACK_FAIL           = "100004401";
    /**
     * 可靠异步消息重试次数达到上限
     */
    public static String      ERROR_RELIABLE_RETRY_OVER              = "100004402";
    /**
     * 可靠异步消息接收处理异常
     */
    public static String      ERROR_RELIABLE_HANDLE_FAIL             = "100004403";
    /**
     * 可靠异步消息重解析异常
     */
    public static String      ERROR_RELIABLE_HANDLE_DECODE_FAIL      = "100004404";
    /**
     * 发送可靠异步消息回调客户端JVM发生异常
     */
    public static String      ERROR_RELIABLE_SEND_CALLBACK_MSG_FAIL  = "100004405";
    /**
     * 可靠异步消息发送发送单点调用
     */
    public static String      DEBUG_RELIABLE_MESSAGE_RECV            = "100003901";
    /**
     * recoverable 消息检查
     */
    public static String      DEBUG_RELIABLE_CHECK_MESSAGE_RECV      = "100003902";
    /*////////////////////////////////////////////////////////////////////////////////////////////////////////////////ELASTIC////////////////////////////////////////////////////////////////////////////////////////////////////////////*/

    /**
     * zonehandler转换拼接错误-服务端
     */
    public static String      ERROR_ELASTIC_SERVERPROXYCHECK_ERROR   = "100004500";

    /**
     * zonehandler同城拼接错误-消费者proxy
     */
    public static String      ERROR_ELASTIC_PROXY_ERROR              = "100004501";

    /**
     * 拦截器拦截错误
     */
    public static String      ERROR_ELASTIC_MSGHANDLE_ERROR          = "100004502";

    /**
     * 拦截器拦截错误
     */
    public static String      ERROR_ELASTIC_ANTQHANDLE_ERROR         = "100004503";

    /**
     * 执行弹内弹外路由判断的时候，Paylaod为空
     */
    public static String      ERROR_ELASTIC_REQUEST_NULL             = "100004504";
    /*////////////////////////////////////////////////////////////////////////////////////////////////////////////////MULTIPLE PROTOCOL////////////////////////////////////////////////////////////////////////////////////////////////////////////*/
    /**
     * 符合转换应用服务的开始事件
     */
    public static String      INFO_BEGIN_APP_TRANSFORM_BINDING       = "100000601";
    /**
     * 符合转换应用服务的具体的服务类
     */
    public static String      INFO_FIND_INTERFACE_JVM_BINDING        = "100000602";
    /**
     * 符合转换应用服务的一个服务处理完毕事件
     */
    public static String      INFO_FINISH_INTERFACE_JVM_BINDING      = "100000603";
    /**
     * 符合转换应用服务的处理完毕事件
     */
    public static String      INFO_FINISH_APP_TRANSFORM_BINDING      = "100000604";
    /**
     * 接收ApplicationStartedEvent
     */
    public static String      INFO_RECEIVE_APPLICATION_STARTED_EVENT = "100000605";
    /**
     * 接收ApplicationStartedEvent CloudServiceKeeperEndStartEvent
     */
    public static String      INFO_RECEIVE_ALL_APPLICATION_STARTED_EVENT = "100000606";
    /**
     * 监听线程池开关DRM状态改变
     */
    public static String      INFO_RECEIVE_DRM_MULTIPLE_TIMEOUT_SWITCH         = "100000607";
    /**
     * 监听线程池开关状态
     */
    public static String      INFO_MULTIPLE_TIMEOUT_SWITCH_VALUE         = "100000608";
    /**
     * 尝试启动多线程监听DRM
     */
    public static String      INFO_START_MULTIPLE_THREADPOOL_DRM = "100000609";
    /**
     * 完成启动多线程监听DRM
     */
    public static String      INFO_FINISH_START_MULTIPLE_THREADPOOL_DRM = "100000610";
    /**
     * 监听异步阈值DRM状态改变
     */
    public static String      INFO_RECEIVE_DRM_TIMEOUT_IN_MULTIPLE   = "100000611";
    /**
     * 动态变化监听异步阈值
     */
    public static String      INFO_TIMEOUT_IN_MULTIPLE_VALUE         = "100000612";
    /**
     * 关闭全局线程池
     */
    public static String      INFO_CLOSE_MULTIPLE_THREADPOOL         = "100000613";
    /**
     * 开启全局线程池
     */
    public static String      INFO_OPEN_MULTIPLE_THREADPOOL         = "100000614";
    /**
     * 服务转换应用服务出错
     */
    public static String      ERROR_TRANSFORM_INTERFACE_BINDING      = "100004601";
    /**
     * FILTER出错，导致解绑异常
     */
    public static String      ERROR_UNBINDING_INTERFACE_BINDING      = "100004602";
    /**
     * DRM监听异步阈值过界
     */
    public static String      ERROR_DRM_INVALID_TIMEOUT_IN_MULTIPLE        = "100004603";
    /**
     * 关闭线程池异常
     */
    public static String      ERROR_CLOSE_MULTIPLE_THREADPOOL_FAILED = "100004604";
    /**
     * 开启线程池异常
     */
    public static String      ERROR_OPEN_MULTIPLE_THREADPOOL_FAILED = "100004605";
    /**
     * 初始化 threadlocal 的 accessible=true 出错！
     */
    public static String      ERROR_INIT_THREADLOCAL_HACKER          = "100004606";
    /**
     * 清理 threadlocal 出错！
     */
    public static String      ERROR_CLEAN_THREADLOCAL                = "100004607";
    /**
     * 恢复 threadlocal 出错！
     */
    public static String      ERROR_RESTORE_THREADLOCAL              = "100004608";
    /**
     * 初始化 AlipaySofaServiceProxy 出错！
     */
    public static String      ERROR_INIT_ALIPAY_SOFA_SERVICE_PROXY   = "100004609";
    /**
     * RPC导出绑定至JVM过程中出错！
     */
    public static String      ERROR_START_RPC2JVM                    = "100004610";
    /**
     * KRYO序列化RPC导出绑定至JVM过程中出错！
     */
    public static String      ERROR_KRYO_SERIALIZE                   = "100004611";
    /**
     * 多协议内部使用内部接口时JVM绑定出错！
     */
    public static String      ERROR_INVOKE_JVM_BINDING_INTERNAL      = "100004612";
    /**
     * KRYO反序列化RPC导出绑定至JVM过程中出错！
     */
    public static String      ERROR_KRYO_DESERIALIZE                 = "100004613";
    /**
     * 处理RPC多协议绑定的Filter链中TRACER出错！
     */
    public static String      ERROR_HANDLE_RPC2JVM_TRACER            = "100004614";
    /**
     * 配置RPC异步线程池中心的状态错误
     */
    public static String      ERROR_INVALID_THREADPOOL_SWITCH        = "100004615";
    /**
     * IP透传注册中心为空
     */
    public static String      ERROR_IP_TRANSMIT_REGISTRY_NUL        = "100004616";
    /**
     * 启动zk 获取ip透传注册中心
     */
    public static String      ERROR_START_ZK_IP_TRANSMIT_REGISTRY            = "100004617";
    /**
     * 客户端IP注册到透传注册中心
     */
    public static String      ERROR_REG_IP_TO_TRANSMIT_REGISTRY            = "100004618";
    /**
     * 客户端IP从透传注册中心注销
     */
    public static String      ERROR_SUB_IP_FROM_TRANSMIT_REGISTRY            = "100004619";
    /**
     * 客户端IP透传 zk不可用
     */
    public static String      ERROR_ZK_CLIENT_UNAVAILABLE            = "100004620";
    /**
     * 用户发布接口没有或有多个参数
     */
    public static String      ERROR_ONLY_ONE_PARAM            = "100004621";

    /**
     * protobuf类型被指定成字符串参数类型
     */
    public static String      ERROR_PROTOBUF_RETURN            = "100004622";

    /**
     * 用户请求方法不存在
     */
    public static String      ERROR_METHOD_NOT_FOUND            = "100004623";
    /**
     * 非法属性
     */
    public static String      ERROR_INVALID_ATTRIBETE            = "100004624";

    /**
     * 用户校验失败
     */
    public static String      ERROR_AUTH_VERIFY            = "100004625";

    /**
     * 获取约定好的tokken出错
     */
    public static String      ERROR_GET_TOKKEN             = "100004626";
    /**
     * This code also has no Javadoc message. Because it is not final, callers read its value from
     * this class at run time instead of compiling in a copy. A change to this literal therefore
     * reaches callers without recompiling them, which is not true of the final
     * ERROR_METRIC_REPORT_ERROR at the end of the class.
     */
    public static String      ERROR_SCHEDULED_EXECUTOR      = "100004627";

    /**
     * cache size超出容量限制
     */
    public static String      ERROR_CACHE_SIZE_OVER      = "100004628";

    /**
     * blockedServiceSet初始化环境错误
     */
    public static String      ERROR_ENV_ERROR      = "100004629";


    /**
     * dynamicManager初始化环境错误
     */
    public static String      ERROR_DYNAMIC_MANAGER_LOAD     = "100004630";

    /**
     * 消费者身份鉴权失败,请联系客户端的管理员
     */
    public static String      ERROR_CONSUMER_IDENTITY_REFRESH = "100004631";
    /**
     * 从缓存中移除token出错
     */
    public static String      ERROR_REMOVE_TOKEN_FROM_CACHE   = "100004632";
    /**
     * 注册DRM对象失败
     */
    public static String      ERROR_REG_DRM_OBJECT           = "100004633";
    /**
     * 触发超出阈值的限流效果
     */
    public static String      ERROR_COMMAND_BEYOND_QUEUE_SIZE   = "100004634";
    /**
     * 签名计算错误
     */
    public static String      ERROR_SIGNATURE_SIGN_ERROR   = "100004635";
    /**
     * 批量注销服务失败
     */
    public static String      ERROR_BATCH_UNREG   = "100004636";
    /**
     * 批量取消订阅服务失败
     */
    public static String      ERROR_BATCH_UNSUB    = "100004637";
    /*/////////////////////////////////////////////////////////////////////////////////////////////////////////////////METRIC////////////////////////////////////////////////////////////////////////////////////////////////////////////*/
    /**
     * METRIC 模块处理失败日志
     */
    public static final String ERROR_METRIC_REPORT_ERROR         = "100004207";

}
