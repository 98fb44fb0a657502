/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.processor;

import java.util.Map;

public interface AppConfigurationPostProcessor {
    Map<String, String> postProcessAppConfiguration(Map<String, String> properties);
}
