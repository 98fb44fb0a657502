/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.component;

import java.util.Map;

public interface SofaFrameworkConfiguration {
    String getConfig(String key);

    Map<String, String> getConfigs();
}
