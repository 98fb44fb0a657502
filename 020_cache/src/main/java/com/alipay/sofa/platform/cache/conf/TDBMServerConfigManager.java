/*
 * Keeps the ordered server list and picks the server for a hashed index, optionally skipping
 * servers whose TDBMServerConfig reports them down. serverConnectError raises the matching
 * server's failure counter. get then checks isDown on the candidate, rehashes the key once through
 * the hash strategy, and otherwise walks forward through the list. A manager-wide tally of
 * distinct down hosts makes get accept a down server when more than two hosts are down.
 */
package com.alipay.sofa.platform.cache.conf;

import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TDBMServerConfigManager {
    private List<TDBMServerConfig> serverConfigList = new Vector<TDBMServerConfig>();
    private static final Logger logger = Logger.getLogger(TDBMServerConfigManager.class);

    /**
     * When false, get returns the server at the given index unchanged, and serverConnectError
     * counts nothing.
     */
    private boolean jumpDiedServer = false;

    private TDBMHashStrategy configManagerHashStrategy;

    /**
     * 宕机服务器超限的起始时间，超过5分钟后重新置0
     */
    private long downServerTime = 0;
    /**
     * Used as a set of hosts seen down; the values are never read. It is only touched under the
     * manager's lock in isExceedMaxDownServer.
     */
    private HashMap<String, String> downHostHash = new HashMap<String, String>();

    public List<TDBMServerConfig> getConfigList() {
        return serverConfigList;
    }

    public int size() {
        return serverConfigList.size();
    }

    public TDBMServerConfig get(int index, Object key) {
        TDBMServerConfig serverConfig = null;

        // A null key cannot be rehashed, so it also takes the direct lookup.
        if (!jumpDiedServer || key == null) {
            serverConfig = serverConfigList.get(index);
            return serverConfig;
        } else {
            int newIndex = index;
            boolean bIsLoop = false;

            int count = this.size();
            // count starts at size and the loop continues while it is nonnegative before the
            // decrement. With three servers this gives at most four probes.
            while (count-- >= 0) {
                //如果能跳过，那么索引就可能越来越大
                //TODO 如果服务器在此时缩容，这个逻辑有可能发生错配
                int size = this.size();

                serverConfig = serverConfigList.get(newIndex);
                // isExceedMaxDownServer is reached only for a down server and records its host.
                // Once too many hosts are down, the down server is returned anyway.
                if (!serverConfig.isDown() || isExceedMaxDownServer(serverConfig.host)) {
                    return serverConfig;
                }

                //如果又绕了回来
                if (newIndex == index) {
                    if (bIsLoop) {
                        //所有服务器都坏掉了
                        logger.error("all cache server down!");
                        return serverConfig;
                    } else {
                        //重新hash，希望能hash到好服务器上去
                        int reHashIndex = 0;
                        TDBMServerConfig oldServerConfig = serverConfig;

                        // Gives the strategy the current list size before asking it for the key's
                        // index, so the rehash covers the whole list.
                        this.configManagerHashStrategy.setCurServer(size, null);
                        reHashIndex = this.configManagerHashStrategy.getServerIndex(key);
                        serverConfig = serverConfigList.get(reHashIndex);

                        //如果hash到的服务器还是死的，那么就接着跑
                        if (serverConfig.isDown()) {
                            // The rehashed server is down too, so the walk resumes from the
                            // original position.
                            serverConfig = oldServerConfig;
                        } else {
                            return serverConfig;
                        }
                    }
                }

                // Wrapping past the end a second time means every slot has been probed, so the
                // last server seen is returned.
                if (++newIndex >= size) {
                    newIndex = 0;
                    if (bIsLoop) {
                        //所有服务器都坏掉了
                        return serverConfig;
                    }
                    bIsLoop = true;
                }

            }

            return serverConfig;
        }
    }

    public boolean isExceedMaxDownServer(String host) {
        //判断是否宕机服务超过两台
        synchronized (this) {
            if (downHostHash.get(host) == null) {
                downHostHash.put(host, "down");
            }

            // Example: hosts a, b and c are reported in turn. The third makes the size 3, so the
            // first such call stamps downServerTime and returns true, and later calls within
            // 300000 ms also return true.
            if (downHostHash.size() > 2) {
                logger.error(new StringBuilder("服务器已经宕掉两台：").append(this.downHostHash.toString()).toString());
                if (downServerTime == 0) {
                    //超过两台服务器宕机,返回true一段时间
                    downServerTime = System.currentTimeMillis();
                    return true;
                }
                long curTime = System.currentTimeMillis();
                if (curTime - downServerTime < 300000L) {
                    //五分钟以内，继续返回true
                    return true;
                } else {
                    //否则重置，服务器可能已经好了
                    downServerTime = 0;
                    // After the window, the tally is emptied and this call returns false; the host
                    // just passed in is not kept.
                    downHostHash.clear();
                }
            }
        }

        //宕机服务器未超过上限
        return false;
    }

    public void serverConnectError(String host, int port) {
        if (!this.jumpDiedServer) return;
        for (int i = 0; i < this.serverConfigList.size(); i++) {
            TDBMServerConfig serverConfig = this.serverConfigList.get(i);
            if (serverConfig != null) {
                // Stops at the first config matching host and port, so only that one has its
                // counter raised.
                if (serverConfig.setState(host, port)) {
                    return;
                }
            }
        }
    }

    public TDBMHashStrategy getConfigManagerHashStrategy() {
        return configManagerHashStrategy;
    }

    public void setConfigManagerHashStrategy(TDBMHashStrategy configManagerHashStrategy) {
        this.configManagerHashStrategy = configManagerHashStrategy;
    }

    public boolean isJumpDiedServer() {
        return jumpDiedServer;
    }

    public void setJumpDiedServer(boolean jumpDiedServer) {
        this.jumpDiedServer = jumpDiedServer;
    }

}
