/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.component;

import com.alipay.sofa.runtime.spi.binding.Contract;

public interface Service extends Contract {
    Object getTarget();

    void setUniqueId(String uniqueId);
}
