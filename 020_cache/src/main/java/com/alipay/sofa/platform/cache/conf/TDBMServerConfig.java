/*
 * Holds one cache server's address and a failure counter that decides when the server is treated
 * as down. setState raises the counter for a matching host and port, restarting the count when the
 * current window is older than errorKeepTime. isDown reads the counter; once it passes the
 * configured limit, isDown stamps a drop time and reports the server down until the reconnect
 * interval elapses, then clears both. Counter and drop time are changed under the instance lock.
 */
package com.alipay.sofa.platform.cache.conf;

import com.alipay.sofa.platform.cache.TDBMConst;

import org.apache.log4j.Logger;

public class TDBMServerConfig {
    private static final Logger logger = Logger.getLogger(TDBMServerConfig.class);
    String group;
    String host;
    int port;
    int index;

    public TDBMServerConfig(String host, int port) {
        this.host = host;
        this.port = port;
        index = 0;
        state = 0;
        firstDropTime = 0;
    }

    /**
     * Copies address, index and failure state. Group is not copied, and startSetErrorTime is set
     * when the copy is created, so the copy starts a fresh error window.
     */
    public TDBMServerConfig(TDBMServerConfig s) {
        this.host = s.host;
        this.port = s.port;
        this.index = s.index;
        this.state = s.state;
        this.firstDropTime = s.firstDropTime;
    }

    int state = 0;//服务器状态，连接失败时+1

    /**
     * Zero means no drop is recorded; otherwise it holds the time isDown first saw the counter
     * past the limit.
     */
    long firstDropTime = 0;
    /**
     * Start of the current error-counting window, moved forward by setState whenever the window
     * has expired.
     */
    long startSetErrorTime = System.currentTimeMillis();
    /**
     * Shared by every instance: the length in milliseconds of one error-counting window.
     */
    static int errorKeepTime = 60000;//维持一分钟的状态

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * 构建
     *
     * @param addressWithPort host:port格式的地址
     */
    public TDBMServerConfig(String addressWithPort) {
        // Expects host:port. Without a colon, args[1] throws, and a non-numeric port throws
        // NumberFormatException. Index, state and drop time keep their field defaults.
        String[] args = addressWithPort.split(":");
        this.host = args[0];
        this.port = Integer.parseInt(args[1]);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        // Only host and port decide equality; index, group and failure state are ignored.
        if (obj instanceof TDBMServerConfig) {
            TDBMServerConfig s = (TDBMServerConfig) obj;
            if (s.host.equals(this.host) && s.port == this.port) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("host:").append(host).append(" ")
            .append("port:").append(port).append(" ")
            .append("state:").append(state);

        return builder.toString();
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isDown() {

        // The counter must be strictly above the limit; only then is the lock taken.
        if (state > TDBMConst.MAX_FAILED_COUNT) {
            synchronized (this) {
                // The first call past the limit only stamps the drop time and logs, then falls
                // through to return true below.
                if (firstDropTime == 0) {
                    this.firstDropTime = System.currentTimeMillis();
                    logger.error(new StringBuilder("cache server ").append(this.toString())
                            .append(" down!").toString());
                } else {
                    long curTime = System.currentTimeMillis();
                    // Once the reconnect interval has passed since the stamp, counter and stamp
                    // are cleared, so later failures count again from zero.
                    if (curTime - firstDropTime > TDBMConst.RE_CONNECT_MILL) {
                        //如果已经跳过超过5分钟，那么重置
                        this.firstDropTime = 0;
                        this.state = 0;
                        return false;
                    } else {
                        //5分钟以内，继续判定为超时
                        return true;
                    }
                }
            }
            return true;
        }

        return false;
    }

    public boolean setState(String host, int port) {
        // Returns false without touching the counter when this config is not the named server,
        // which lets callers scan a list for the match.
        if (!host.equals(this.host) || port != this.port) return false;

        //这个地方，不论如何都要加锁
        synchronized (this) {
            long curTime = System.currentTimeMillis();
            // Example: the window started at t=0 and a failure comes at t=61000. Since 61000 >
            // 60000, state resets to 0 and the window restarts at 61000; the increment below
            // leaves state at 1.
            if (curTime - startSetErrorTime > errorKeepTime) {
                //如果超过errorKeepTime没有重新计数，那么之前的错误就应该被忽略
                this.state = 0;
                startSetErrorTime = curTime;
            }

            this.state++;
        }
        return true;
    }

}
