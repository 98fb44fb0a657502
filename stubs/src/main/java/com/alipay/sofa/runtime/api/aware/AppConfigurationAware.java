/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.aware;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

public interface AppConfigurationAware {
    void setAppConfiguration(AppConfiguration appConfiguration);
}
