package com.alipay.sofa.service.api.client;

import com.alipay.sofa.service.api.BindingType;

/**
 * Webservice Binding参数
 *
 */
public class WSBindingParameter extends CommonBindingParameter {
    /**
     * Every setting in this class is a string that is neither parsed nor checked here. A malformed
     * number is stored as given, and null means not set.
     */
    private String retryCount;
    private String httpTimeout;
    private String httpConnectionTimeout;
    private String httpConnectionManagerTimeout;
    private String maxConnectionsPerHost;
    private String maxTotalConnections;
    private String compatibleVIPUrl;
    private String compatibleServiceUrl;
    private String port;
    // ElasticProxy最大超时时间
    private String elasticProxyTimeout;

    @Override
    public BindingType getBindingType() {
        // Marks these parameters as a Webservice binding. It must stay ws.
        return BindingType.ws;
    }

    public String getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(String httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(String retryCount) {
        this.retryCount = retryCount;
    }

    public String getHttpConnectionTimeout() {
        return httpConnectionTimeout;
    }

    public void setHttpConnectionTimeout(String httpConnectionTimeout) {
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    public String getHttpConnectionManagerTimeout() {
        return httpConnectionManagerTimeout;
    }

    public void setHttpConnectionManagerTimeout(String httpConnectionManagerTimeout) {
        this.httpConnectionManagerTimeout = httpConnectionManagerTimeout;
    }

    public String getMaxConnectionsPerHost() {
        return maxConnectionsPerHost;
    }

    public void setMaxConnectionsPerHost(String maxConnectionsPerHost) {
        this.maxConnectionsPerHost = maxConnectionsPerHost;
    }

    public String getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public void setMaxTotalConnections(String maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    /**
     * Overrides the accessor inherited from CommonBindingParameter, so reads through the base type
     * see this field.
     */
    @Override
    public String getCompatibleVIPUrl() {
        return compatibleVIPUrl;
    }

    @Override
    public void setCompatibleVIPUrl(String compatibleVIPUrl) {
        this.compatibleVIPUrl = compatibleVIPUrl;
    }

    /**
     * Getter method for property <tt>compatibleServiceUrl</tt>.
     *
     * @return property value of compatibleServiceUrl
     */
    public String getCompatibleServiceUrl() {
        return compatibleServiceUrl;
    }

    /**
     * Setter method for property <tt>compatibleServiceUrl</tt>.
     *
     * @param compatibleServiceUrl value to be assigned to property compatibleServiceUrl
     */
    public void setCompatibleServiceUrl(String compatibleServiceUrl) {
        this.compatibleServiceUrl = compatibleServiceUrl;
    }

    /**
     * Getter method for property <tt>port</tt>.
     *
     * @return property value of port
     */
    public String getPort() {
        return port;
    }

    /**
     * Setter method for property <tt>port</tt>.
     *
     * @param port value to be assigned to property port
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Getter method for property <tt>elasticProxyTimeout</tt>.
     *
     * @return property value of elasticProxyTimeout
     */
    public String getElasticProxyTimeout() {
        // Kept as a string, unlike the long used in TRBindingParameter.
        return elasticProxyTimeout;
    }

    /**
     * Setter method for property <tt>elasticProxyTimeout</tt>.
     *
     * @param elasticProxyTimeout value to be assigned to property elasticProxyTimeout
     */
    public void setElasticProxyTimeout(String elasticProxyTimeout) {
        this.elasticProxyTimeout = elasticProxyTimeout;
    }
}
