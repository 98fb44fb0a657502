/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.processor;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

public interface AppPlaceholderProcessor {
    void init(AppConfiguration appConfiguration);

    String resolve(String placeholder);
}
