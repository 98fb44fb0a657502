/*
 * Runtime side of a component: its owning runtime service, class and resource lookup, and teardown
 * through destroy.
 */
package com.alipay.sofa.service.api.component;

import java.net.URL;

public interface ComponentRuntimeContext {

    ComponentRuntimeService getRuntime();

    Class<?> loadClass(String className) throws ClassNotFoundException;

    URL getResource(String name);

    URL getLocalResource(String name);

    void destroy();
}
