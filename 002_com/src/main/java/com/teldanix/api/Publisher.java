/*
 * Value object for a published service. Its equals, hashCode and toString all cover the three
 * fields, so two publishers with the same name, host and properties are treated as one.
 */
package com.teldanix.api;

import java.util.Map;
import java.util.Objects;

/**
 * A service published to the gateway: its data id, the host name the gateway serves it under and its properties.
 */
public class Publisher {

    private String              serviceName;

    private String              host;

    /**
     * Held as given, so a caller that changes the map afterwards also changes this publisher's
     * equality and hash.
     */
    private Map<String, String> properties;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Publisher that = (Publisher) o;
        // Map equality ignores entry order but needs every key and value to match.
        return Objects.equals(serviceName, that.serviceName) && Objects.equals(host, that.host)
               && Objects.equals(properties, that.properties);
    }

    @Override
    public int hashCode() {
        // Changing a field after a publisher is placed in a hash set or used as a map key changes
        // its hash, so it can no longer be found there.
        return Objects.hash(serviceName, host, properties);
    }

    @Override
    public String toString() {
        return "Publisher{serviceName='" + serviceName + "', host='" + host + "', properties=" + properties + '}';
    }
}
