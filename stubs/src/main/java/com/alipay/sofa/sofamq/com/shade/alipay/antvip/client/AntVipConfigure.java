/* Stand-in for the VIP client's settings: the name of its properties file on the class path, the application name and the
 * VIP server endpoint. */
package com.alipay.sofa.sofamq.com.shade.alipay.antvip.client;

public class AntVipConfigure {

    private final String configFile;

    private String       appName;

    private String       endpoint;

    public AntVipConfigure(String configFile, boolean required) {
        if (required && AntVipConfigure.class.getClassLoader().getResource(configFile) == null) {
            throw new IllegalArgumentException("missing " + configFile);
        }
        this.configFile = configFile;
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
