/*
 * Picks a server position by taking the MD5 hex string's hashCode modulo the server count set by
 * setCurServer.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.impl.DigestUtils;
import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;

import java.util.List;

/**
 * server列表映射策略
 * 
 */
public class DefaultHashStrategy implements TDBMHashStrategy {

	int maxServers = 0;

	public void setCurServer(int maxSize, List<TDBMServerConfig> configServer) {
		maxServers = maxSize;
	}

	public int getServerIndex(Object key) {
		String hash = DigestUtils.md5Hex(key.toString());
		int hashCode = hash.hashCode();

		// Abs after the modulo maps negatives into range: -7 % 3 is -1, giving 1; a count of 0
		// throws ArithmeticException.
		return Math.abs(hashCode % maxServers);
	}

}
