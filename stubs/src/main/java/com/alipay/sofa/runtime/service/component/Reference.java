/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component;

import com.alipay.sofa.runtime.spi.binding.Contract;

public interface Reference extends Contract {
    boolean isJvmFirst();

    boolean isLocalFirst();

    boolean isJvmService();
}
