/* Stand-in for the runtime core: module descriptors read from the application jars. */
package com.alipay.sofa.runtime.spi.deployment;

import org.springframework.context.ApplicationContext;

import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

public interface DeploymentDescriptor extends Comparable<DeploymentDescriptor> {
    String getName();

    String getModuleName();

    String getSymbolicName();

    String getWebModuleName();

    boolean isWebModule();

    Manifest getManifest();

    List<String> getRequiredModules();

    /** The Spring XML files of the module: entry name to content. */
    Map<String, byte[]> getSpringResources();

    String getDeploymentFragment();

    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    boolean isLib();

    void setLib(boolean lib);

    boolean isLibrary();

    void setLibrary(boolean library);

    ApplicationContext getApplicationContext();

    void setApplicationContext(ApplicationContext applicationContext);

    ClassLoader getClassLoader();

    void setClassLoader(ClassLoader classLoader);

    void startDeploy();

    void deployFinish();

    long getElapsedTime();
}
