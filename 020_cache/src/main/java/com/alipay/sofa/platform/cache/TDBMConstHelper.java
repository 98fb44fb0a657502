/*
 * Bean-style setter that overwrites the static TDBMConst.TDBM_SERVER_CONNENT_TIMEOUT, changing the
 * connect timeout for the whole JVM.
 */
package com.alipay.sofa.platform.cache;

/**
 * for easy access
 */
public class TDBMConstHelper {

    public void setTdbmServerConnectTimeout(int tdbmServerConnectTimeout) {
        TDBMConst.TDBM_SERVER_CONNENT_TIMEOUT = tdbmServerConnectTimeout;
    }

}
