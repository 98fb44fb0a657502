/* Stand-in for the remoting layer's address of a peer. */
package com.alipay.remoting;

public class Url {

    private final String originUrl;

    private final String ip;

    private final int    port;

    private byte         protocol;

    private int          connNum = 1;

    public Url(String ip, int port) {
        this(ip + ":" + port, ip, port);
    }

    public Url(String originUrl, String ip, int port) {
        this.originUrl = originUrl;
        this.ip = ip;
        this.port = port;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUniqueKey() {
        return ip + ":" + port;
    }

    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public int getConnNum() {
        return connNum;
    }

    public void setConnNum(int connNum) {
        this.connNum = connNum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Url && ((Url) o).originUrl.equals(originUrl);
    }

    @Override
    public int hashCode() {
        return originUrl.hashCode();
    }

    @Override
    public String toString() {
        return originUrl;
    }
}
