/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.component;

import java.util.Map;

public interface AppConfiguration {
    String getPropertyValue(String key);

    String getPropertyValue(String key, String defaultValue);

    void setProperty(String key, String value);

    Map<String, String> getConfig();
}
