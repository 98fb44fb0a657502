/*
 * Holds the shared constants for talking to cache servers and the config center: wire command
 * codes, size limits, data-header flag bits, protocol error codes, address separators, default
 * area and TTL, server status bits, JMX endpoints and reconnect tuning. Every field is static
 * final except the connect timeout, which TDBMConstHelper can overwrite at run time.
 */
package com.alipay.sofa.platform.cache;

/**
 * 提供与CacheClient/StaticCenter通信的常量
 */
public class TDBMConst {
    /**
     * 定义与Cache服务器相关的一些参数
     */
    /*
     * < 底层通信协议常量
     */
    public static final int    HEADER_LENGTH                        = 16;

    /**
     * Command codes 1 to 7, one distinct value per request type.
     */
    public static final int    CMD_ADD                              = 1;
    public static final int    CMD_RETRIEVE                         = 2;
    public static final int    CMD_REMOVE                           = 3;
    public static final int    CMD_REMOVE_AREA                      = 4;
    public static final int    CMD_LISTKEY                          = 5;
    public static final int    CMD_STATUS                           = 6;
    public static final int    CMD_PING                             = 7;

    /**
     * CACHE data最大长度
     */
    public static final int    RECEIVED_DATA_MAX_LEN                = 1 * 1024 * 1024;
    /**
     * The lower bound of 1 puts a zero-length payload below the minimum; the upper bound above is
     * 1 * 1024 * 1024 = 1048576 bytes.
     */
    public static final int    RECEIVED_DATA_MIN_LEN                = 1;
    public static final int    DATA_MIN_LEN                         = 1;

    /**
     * CACHE DATA MASK 标志
     */
    public static final int    DATA_HEADER_COMPRESS                 = 0x01;                  // 数据被压缩过，用于对数据进行解压缩处理
    /**
     * The values 0x01, 0x02, 0x04 and 0x08 each occupy a separate bit, so several can be OR-ed
     * into one mask and tested with AND; DATA_HEADER_NORMAL, 0x00, sets none of them.
     */
    public static final int    DATA_HEADER_SERILIZABLED             = 0x02;                  // 数据是个对象，用于转换到对应的对象

    public static final int    DATA_HEADER_NORMAL                   = 0x00;                  // 普通数据，直接将data返回给客户端

    public static final int    DATA_HEADER_STRING                   = 0x04;                  // 数据是个String，直接转换为String返回给客户端

    public static final int    DATA_HEADER_BYTE_ARRAY               = 0x08;                  // 数据是个byte，直接转换为String返回给客户端

    /**
     * 4 * 1024 = 4096.
     */
    public static final int    DATA_COMPRESS_THRESHOLD              = 4 * 1024;

    /**
     * 与Cache数据中心通信使用的协议错误码
     */
    public static final int    EC_DB_IS_NULL                        = -101;
    /**
     * Negative codes -101 through -106, so they cannot coincide with the positive command codes
     * above.
     */
    public static final int    EC_KEY_IS_BAD                        = -102;
    public static final int    EC_KEY_TOO_LONG                      = -103;
    public static final int    EC_DATA_TOO_LONG                     = -104;
    public static final int    EC_MAKROOM_FAIL                      = -105;
    public static final int    EC_OVERFLOW_FAIL                     = -106;

    /**
     * The key limit is 1024; the data limit below, 1000000, is smaller than
     * RECEIVED_DATA_MAX_LEN's 1048576, a gap of 48576.
     */
    public static final int    CACHE_KEY_MAX_LEN                    = 1024;
    public static final int    CACHE_DATA_MAX_LEN                   = 1000000;

    public static final int    KEY_LIST_HAVE_NOT_DATA               = 0;

    /**
     * 定义Cache Config Server的配置
     */
    public static final String CACHE_SERVER_CONFIG_SEPARATOR       = ",";
    /**
     * Server entries are separated by "," and host from port by ":";
     * EnvConfigReadSchedule.readData and EnvParameterParser split on these same literals directly
     * rather than through these constants, so changing a constant leaves them as they are.
     */
    public static final String CACHE_SERVER_CONFIG_SEPERATOR_BETWEEN_HOST_AND_PORT = ":";
    public static final int    EXIT_SUCCESS                         = 0;
    public static final int    EXIT_FAILURE                         = 1;

    /**
     * CACHE DEFAULR CONFIG
     */
    public static final int    DEFAULT_MAX_AREA                     = 17;
    public static final int    DEFAULT_AREA                         = 0;
    /**
     * 24 * 60 * 60 = 86400.
     */
    public static final int    DEFAULT_TTL                          = 24 * 60 * 60;
    public static final int    MAX_BACKUP                           = 1;

    /**
     * Status values 1, 2, 4 and 8 are single distinct bits, so they can be combined in one mask.
     */
    public static final int    TDBM_SERVER_NORMAL                   = 1;
    public static final int    TDBM_SERVER_BUSY                     = 1 << 1;
    public static final int    TDBM_SERVER_DEAD                     = 1 << 2;
    public static final int    TDBM_SERVER_BACKUP_DEAD              = 1 << 3;

    /**
     * 任何状态都不能读取
     */
    public static final int    TDBM_SERVER_NO_LIVE                  = 22;

    public static final int    TDBM_SERVER_RESTORE                  = 5;

    //Jmx
    /** RMI registry port */
    public static final int    RMI_REGISTRY_PORT                    = 9999;

    /** RMI registry host */
    public static final String RMI_REGISTRY_HOST                    = "localhost";

    /** JMX management service URL */
    public static final String JMX_SERVICE_URL                      = "service:jmx:rmi:///jndi/rmi://"
                                                                      + RMI_REGISTRY_HOST
                                                                      + ":" + RMI_REGISTRY_PORT
                                                                      + "/server";

    /**
     * Differs from JMX_SERVICE_URL only in ending with /jmxrmi instead of /server;
     * CenterOperator.main rewrites its "9999" and "localhost" text to the chosen port and host,
     * while CenterOperator.setServerCacheEnabled rewrites only the host in JMX_SERVICE_URL.
     */
    public static final String JMX_JCONSOLE_SERVICE_URL             = "service:jmx:rmi:///jndi/rmi://"
                                                                      + RMI_REGISTRY_HOST
                                                                      + ":" + RMI_REGISTRY_PORT
                                                                      + "/jmxrmi";

    /**
     * Not final: TDBMConstHelper assigns it, and because it is static the new value applies to
     * every reader in the JVM; the default is 2 * 1000 = 2000.
     */
    public static int TDBM_SERVER_CONNENT_TIMEOUT               = 2 * 1000;

    public static final int    MAX_FAILED_COUNT                     = 50;

    /**
     * 300 * 1000 = 300000.
     */
    public static final int    RE_CONNECT_MILL                      = 300 * 1000;

}
