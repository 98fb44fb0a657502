/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi;

import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import java.util.Collection;
import java.util.Set;

public interface SofaFramework {
    SofaRuntimeManager getSofaRuntimeManager(String appName);

    SofaRuntimeContext getSofaRuntimeContext(String appName);

    void removeSofaRuntimeManager(String appName);

    Set<String> getSofaFrameworkAppNames();

    Collection<SofaRuntimeManager> getSofaRuntimeManagers();

    SofaFrameworkConfiguration getSofaFrameworkConfiguration();
}
