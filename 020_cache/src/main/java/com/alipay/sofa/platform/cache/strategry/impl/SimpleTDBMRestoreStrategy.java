/*
 * Restores a server only by calling its removeAllArea; nothing is reloaded here, and a
 * TDBMBaseException from that call reaches the caller.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;
import com.alipay.sofa.platform.cache.strategry.TDBMRestoreStrategy;

/**
 * 简单的恢复策略。就是清空所有的内容。
 * 
 * 
 */
public class SimpleTDBMRestoreStrategy implements TDBMRestoreStrategy {

    public void execute(TDBMServer tdbmServer) throws TDBMBaseException {
        tdbmServer.removeAllArea();
    }

}
