/*
 * Contract of the component runtime covering identity and description, started and starting state,
 * home directory and properties, component lookup by service type, the application class loader,
 * and start and shutdown.
 */
package com.alipay.sofa.service.api.component;

import java.io.File;
import java.util.Properties;

public interface ComponentRuntimeService {

    /**
     * The global service unique id is the only value here with a setter.
     */
    public void setGlobalServiceUniqueId(String uniqueId);

    public String getGlobalServiceUniqueId();

    public String getAppName();

    public boolean isStarted();

    public boolean isStarting();

    public File getHome();

    public String getName();

    public String getDescription();

    public Properties getProperties();

    public String getProperty(String key);

    public String getProperty(String key, String value);

    public Object getComponent(String serviceType);

    public ClassLoader getApplicationClassLoader();

    public void shutdown() throws Exception;

    public void start() throws Exception;
}
