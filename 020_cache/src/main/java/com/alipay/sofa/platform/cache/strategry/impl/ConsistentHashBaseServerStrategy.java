/*
 * Maps keys to server positions on a hash ring. setCurServer fills a sorted IntPair array with
 * SHA-derived points, each tagged with its server's list position. getServerIndex hashes the key's
 * toString with MD5 and returns the position of the first point at or above that hash. Both
 * methods lock the instance, and lookups return 0 until a ring has been built.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.impl.DigestUtils;
import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ConsistentHashBaseServerStrategy implements TDBMHashStrategy {

    /**
     * Server count of the last built ring; 0 means none yet.
     */
    private int                                    curMaxServers = 0;
    private IntPair[]                              range         = null;
    private static final Logger                    logger        = Logger
                                                                     .getLogger(ConsistentHashBaseServerStrategy.class);
    private static final int                       NUMBER_HASH   = 50;

    private class IntPair implements Comparable<Object> {
        public int hash;
        public int index;

        /**
         * Accepts Integer because getServerIndex binary-searches the IntPair array with a plain
         * Integer hash; any other type counts as hash 0.
         */
        public int compareTo(Object o) {
            int temp = 0;
            if (o instanceof IntPair) {
                temp = ((IntPair) o).hash;
            } else if (o instanceof Integer) {
                temp = (Integer) o;
            }
            if (hash < temp) {
                return -1;
            } else if (hash > temp) {
                return 1;
            } else {
                return 0;
            }
        }

        public String toString() {
            return new StringBuilder("hash:").append(Integer.toString(hash)).append(",index=")
                .append(Integer.toString(index)).toString();
        }
    }

    public synchronized void setCurServer(int maxSize, List<TDBMServerConfig> configServer) {
        if (configServer == null) {
            logger.warn("一致性hash的configServer为空!");
            return;
        }

        int k = 0;
        int i = 0;

        int serverNum = configServer.size();

        // Rebuilds only on a size change: a same-sized list with different servers keeps the old
        // ring.
        if (curMaxServers == serverNum) {
            return;
        }

        int curPos = 0;
        range = new IntPair[serverNum * NUMBER_HASH];

        for (i = 0; i < serverNum * NUMBER_HASH; i++) {
            range[i] = new IntPair();
        }

        // Iterates under the list's own monitor, which the list reset strategies also take on the
        // list they edit.
        synchronized (configServer) {
            int nIndex = 0;

            Iterator<TDBMServerConfig> iter = configServer.iterator();

            for (; iter.hasNext(); nIndex++) {

                TDBMServerConfig oneServer = iter.next();
                // Each server gets 12 × 4 points, built from strings of k, its toString and i.
                int maxi = 12;
                for (i = 0; i < maxi; i++) {
                    for (k = 0; k < 4; k++) {
                        int hashcode = DigestUtils.shaHex(
                            new StringBuilder(String.valueOf(Integer.toString(k)))
                                .append(oneServer.toString()).append(Integer.toString(i))
                                .toString()).hashCode();
                        range[curPos].hash = Math.abs(hashcode);
                        range[curPos].index = nIndex;
                        curPos++;

                    }

                }
            }

        }

        // Sorting by hash through compareTo is what lets getServerIndex binary-search the ring.
        Arrays.sort(range);
        curMaxServers = configServer.size();
        return;
    }

    public synchronized int getServerIndex(Object key) {

        if (curMaxServers == 0) {
            return 0;
        }

        int hashcode = Math.abs(DigestUtils.md5Hex(key.toString()).hashCode());

        int nIndex = Arrays.binarySearch(range, hashcode);

        // A miss returns -(insertion point) - 1, so -4 becomes 3, the first point with a larger
        // hash.
        if (nIndex < 0) {
            nIndex = Math.abs(nIndex) - 1;
        }

        // Hashes above every point clamp to the last point instead of wrapping to index 0.
        if (nIndex >= range.length) {
            nIndex = range.length - 1;
        }

        return range[nIndex].index;
    }

}
