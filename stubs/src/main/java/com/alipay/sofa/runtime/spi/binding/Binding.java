/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.health.HealthResult;
import org.w3c.dom.Element;

public interface Binding {
    String getName();

    String getURI();

    BindingType getBindingType();

    Element getBindingPropertyContent();

    int getBindingHashCode();

    HealthResult healthCheck();

    boolean isDestroyed();

    void setDestroyed(boolean destroyed);
}
