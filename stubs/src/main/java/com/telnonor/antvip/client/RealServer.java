/* Stand-in for the VIP resolver's real server behind a product: address, health-check port and data center. */
package com.telnonor.antvip.client;

public class RealServer {

    private String ip;

    private int    healthCheckPort;

    private String dataCenter;

    public RealServer() {
    }

    public RealServer(String ip, int healthCheckPort, String dataCenter) {
        this.ip = ip;
        this.healthCheckPort = healthCheckPort;
        this.dataCenter = dataCenter;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getHealthCheckPort() {
        return healthCheckPort;
    }

    public void setHealthCheckPort(int healthCheckPort) {
        this.healthCheckPort = healthCheckPort;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    @Override
    public String toString() {
        return ip + ":" + healthCheckPort + (dataCenter == null ? "" : "@" + dataCenter);
    }
}
