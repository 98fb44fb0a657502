/* Stand-in for the registry client's common view of a registration. */
package com.alipay.sofa.registry.client.api;

public interface Register {

    void reset();

    boolean isRegistered();

    void unregister();

    String getDataId();

    String getGroup();

    String getRegistId();

    boolean isEnabled();

    long getTimestamp();
}
