package com.alipay.sofa.platform.cache.mgt.mbean;

import com.alipay.sofa.platform.cache.data.Pair;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;

import java.util.List;

/**
 * Management view of one cache server, published through JMX when an instance registers itself.
 * Operations without an area derive it from the key's hash, and putObject without expire passes 0.
 * Lookups give null when not connected or not found, and removals give false. getStatus and
 * getKeyList throw TDBMBaseException if no connection can be made. getObjectList throws on a null
 * or empty key list. showAllStatus and statusInfo never throw and give an empty list when area 0
 * cannot be read.
 */
public interface TDBMServerMBean {

    /**
     * ping，判断服务器状态
     * 
     * @return true if the server answers successfully
     */
    public abstract boolean ping();

    /**
     * put object without expire time.
     * 
     * @param key key
     * @param data data ojbect
     * @return the result of the put operation
     */
    public abstract TDBMReturn putObject(Object key, Object data) throws TDBMBaseException;

    /**
     * put object with expire time.
     * 
     * @param key key
     * @param data data ojbect
     * @param expire expired time
     * @param area area id
     * @return the result of the put operation
     */
    public abstract TDBMReturn putObject(Object key, Object data, int expire, int area)
                                                                                       throws TDBMBaseException;

    /**
     * Get object with key and expired time.
     * 
     * @param key key
     * @param expired expired time
     * @return the object,null if error or not exists
     */
    public abstract Object getObject(Object key, int expired) throws TDBMBaseException;

    /**
     * Get object with key and expired time.
     * 
     * @param key key
     * @param area area id
     * @param expired expired time
     * @return the object,null if error or not exists
     */
    public abstract Object getObject(Object key, int area, int expired) throws TDBMBaseException;

    /**
     * Get object with keyList and area id.
     * 
     * @param keyList keyList
     * @param area area id
     * @return the list of pair<Object,Object>
     */
    public abstract List<Pair> getObjectList(List keyList, int area) throws TDBMBaseException;

    /**
     * remove object with command.
     * 
     * @param key key
     * @return true if success or false if error or the key is not exist.
     */
    public abstract boolean removeObject(Object key) throws TDBMBaseException;

    /**
     * Remove all data in appoint area.
     * 
     * @param area area id
     * @return true if success or false if error.
     */
    public abstract boolean removeArea(int area) throws TDBMBaseException;

    /**
     * Remove the whole data in cache server.
     * 
     * @return true if success or false if error.
     */
    public abstract boolean removeAllArea() throws TDBMBaseException;

    /**
     * get the status of TDBMServer.
     * 
     * @param area area id
     * @return the status of the area
     */
    public abstract SDBMStatus getStatus(int area) throws TDBMBaseException;

    /**
     * return all keyList of the cache server.
     * 
     * @param area area id value
     * @return the data of key list
     */
    public abstract List<Pair> getKeyList(int area) throws TDBMBaseException;

    /**
     * return all status of the cache server.
     * 
     * @return the list of data status, empty if error
     */
    public abstract List<SDBMStatus> showAllStatus();

    /**
     * 格式化后的输出信息
     * 
     * @return the formatted status of every area
     */
    public abstract List<String> statusInfo();

}
