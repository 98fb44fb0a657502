/*
 * Declares the client-side cache contract: reads, writes with expiry, modify date or version,
 * removal, counters, and administration of the server group. Most operations come in pairs, one
 * taking an explicit int namespace and one without. Results come back in three forms: plain values
 * or booleans, TDBMReturn, or the Tair Result and ResultCode types. getTairManager exposes the
 * TairManager client itself.
 */
package com.alipay.sofa.platform.cache;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMReturn;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;

import java.util.List;
import java.util.Map;

/**
 * TDBMCache操作接口类
 */
public interface TBCacheManager {

    /**
     * The CacheEnabled attribute that CenterOperator sets on the TBCacheManager MBeans matches
     * this getter and setter pair.
     */
    public boolean isCacheEnabled();

    public void setCacheEnabled(boolean cacheEnabled);

    public Object getObject(Object key);

    public Object getObject(Object key, int namespace);

    public List<DataEntry> mgetObject(List<? extends Object> keys, int namespace);

    public List<DataEntry> mgetObject(List<? extends Object> keys);

    /**
     * Unlike getObject, declares the checked TDBMBaseException, so callers must handle or
     * propagate it.
     */
    public Object getObjectException(Object key) throws TDBMBaseException;

    public Object getObjectException(Object key, int namespace) throws TDBMBaseException;

    public Object getObjectWithExpire(Object key, int expire);

    /**
     * putObjectExpire and putObjectWithExpire take the same arguments and differ only in result
     * type: TDBMReturn versus boolean.
     */
    public TDBMReturn putObjectExpire(Object key, Object data, int expire);

    public boolean putObjectWithExpire(Object key, Object data, int expire);

    public boolean putObject(Object key, Object data);

    /**
     * Overloads that write with a modification date and return the raw Tair ResultCode; the
     * longest form adds namespace and version.
     */
    public ResultCode putObjectModifyDate(Object key, Object data, long modifyDate);

    public ResultCode putObjectModifyDate(Object key, Object data, long modifyDate, int namespace);

    //put key based on modified time
    public ResultCode putObjectModifyDate(Object key, Object data, long modifyDate, int namespace,
                                          int version);

    //get key value pairs based on  modified time
    public List<DataEntry> mgetModifyObject(List<? extends Object> keys);

    public Object getModifyObject(Object key, int version);

    public boolean removeObject(Object key);

    public List<TDBMServerConfig> getServerConfigList();

    public List<SDBMStatus> status(String path, int num);

    public List<Boolean> removeGroupServer();

    public List<Boolean> removeGroupServer(int namespace);

    public boolean removeServer(int index);

    /**
     * remoevServer is the namespace-taking counterpart of removeServer; both address a server by
     * int index.
     */
    public boolean remoevServer(int index, int namespace);

    public boolean isStandalone();

    public void setStandalone(boolean isStandalone);

    public long getId();

    public TDBMReturn putObject(Object key, Object data, int expire, int namespace);

    public boolean removeArea(String path, int num, int namespace);

    public Map<Integer, Object> keyList(String path, int num);

    public ResultCode putObjectExpireResultCode(Object key, Object data, int expire, int namespace);

    public Result<DataEntry> getObjectWithVersionInfo(Object key);

    /**
     * incr and decr share one signature, and the outcome arrives as a Result<Integer> rather than
     * a bare int.
     */
    public Result<Integer> incr(Object key, int defaultValue, int value, int expireTime);

    public Result<Integer> decr(Object key, int defaultValue, int value, int expireTime);

    int getNamespace();

    TairManager getTairManager();

    String getGroupName();
}
