/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.api.event;

public interface ApplicationShutdownCallback {
    void onApplicationShutdown();
}
