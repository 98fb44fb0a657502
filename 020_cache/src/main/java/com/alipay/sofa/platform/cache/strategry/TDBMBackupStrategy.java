/*
 * Declares only two int constants: REPLACE is 0, REDIRECT is 1.
 */
package com.alipay.sofa.platform.cache.strategry;

/**
 * cache备份策略接口
 * 
 * 
 */
public interface TDBMBackupStrategy {
    public static final int REPLACE  = 0;
    public static final int REDIRECT = 1;
}
