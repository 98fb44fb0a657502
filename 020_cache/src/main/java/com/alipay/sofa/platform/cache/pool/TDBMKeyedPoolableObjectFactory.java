/*
 * Creates and closes pooled TDBMServer connections for commons-pool, taking host and port from the
 * pool key, which is a TDBMServerConfig.
 */
package com.alipay.sofa.platform.cache.pool;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * 连接池工厂：每个TDBMServerConfig对应一组TDBMServer连接。连接在第一次操作时打开，销毁时关闭。
 * The pool is created before any convertor is set, so pooled connections use XStream.
 */
public class TDBMKeyedPoolableObjectFactory extends BaseKeyedPoolableObjectFactory {

    /**
     * Every connection this factory makes shares this one convertor.
     */
    private Convertor convertor = new XstreamConvertor();

    public Object makeObject(Object key) throws Exception {
        // Any key that is not a TDBMServerConfig fails here with ClassCastException.
        TDBMServerConfig config = (TDBMServerConfig) key;
        return new TDBMServer(config.getHost(), config.getPort(), convertor);
    }

    public void destroyObject(Object key, Object obj) throws Exception {
        ((TDBMServer) obj).close();
    }
}
