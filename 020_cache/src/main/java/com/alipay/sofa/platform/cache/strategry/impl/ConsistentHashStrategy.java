/*
 * Splits a fixed hash range into equal buckets, one per server, and maps each key's MD5-based hash
 * to its bucket's position. setCurServer only records the server count; getServerIndex rebuilds
 * the bucket bounds lazily whenever that count differs from the last one built.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.impl.DigestUtils;
import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * 一致性hash的key分发策略
 * 
 */
public class ConsistentHashStrategy implements TDBMHashStrategy {

	private int[] range = null;

	private int oldServerNum = 0;

	private int maxRangeValue = 10000;

	private int maxServers = 0;

	public void setCurServer(int maxSize, List<TDBMServerConfig> configServer) {
		this.maxServers =  maxSize;
	}

	public synchronized int getServerIndex(Object key) {
		if( maxServers == 0 ){  //避免NPE
			return 0 ;
		}
		if (oldServerNum != maxServers) {
			initRange(maxServers);
			oldServerNum = maxServers;
		}

		String hash = DigestUtils.md5Hex(key.toString());
		int hashcode = hash.hashCode();
		hashcode = Math.abs(hashcode % maxRangeValue);
		int nIndex = Arrays.binarySearch(range, hashcode);
		if (nIndex < 0) {
			// A miss gives -(insertion point) - 1, so abs minus 2 is the bucket below it: with 3
			// servers the bounds are 0, 3333, 6666 and 10000, and hash 5000 gives -3, hence server
			// 1.
			return Math.abs(nIndex) - 2;
		}
		// 如果找到了一个,那么直接返回
		return nIndex;
	}

	/**
	 * 初始化值域.值域的数量以当前maxServers为标准
	 */
	protected void initRange(int maxServers) {

		// 范围值的数目应该为server数量+1
		range = new int[maxServers + 1];
		int step = maxRangeValue / maxServers;
		int curValue = 0;

		// 给值域赋值
		for (int i = 0; i < maxServers + 1; i++) {
			range[i] = curValue;
			curValue += step;
		}
		// 防止被分隔没了
		if (range[range.length - 1] != maxRangeValue) {
			range[range.length - 1] = maxRangeValue;
		}
	}

	public int getMaxRangeValue() {
		return maxRangeValue;
	}

	public void setMaxRangeValue(int maxRangeValue) {
		this.maxRangeValue = maxRangeValue;
	}

}
