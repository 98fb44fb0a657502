/*
 * Pairs servers by index: getBackup gives an even index the next odd one, so 0 gives 1 and 2 gives
 * 3, and an odd index gives -1.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.strategry.TDBMBackupStrategy;

/**
 * 简单的server备份策略
 * 
 * 
 */
public class SimpleTDBMServerBackupStrategy implements TDBMBackupStrategy {

    public int getBackup(int i) {
        if (i % 2 == 0) {
            return i + 1;
        } else {
            return -1;
        }
    }

}
