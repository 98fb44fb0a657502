/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.processor;

public interface AppPlaceholderProcessor {
    String resolve(String placeholder);
}
