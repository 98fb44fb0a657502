/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.AbstractBinding;
import com.alipay.sofa.runtime.spi.health.HealthResult;
import org.w3c.dom.Element;

public class JvmBinding extends AbstractBinding {
    public static final BindingType JVM_BINDING_TYPE = new BindingType("jvm");

    @Override
    public String getURI() {
        return null;
    }

    @Override
    public BindingType getBindingType() {
        return JVM_BINDING_TYPE;
    }

    @Override
    public Element getBindingPropertyContent() {
        return null;
    }

    @Override
    public int getBindingHashCode() {
        return JVM_BINDING_TYPE.hashCode();
    }

    @Override
    public HealthResult healthCheck() {
        return new HealthResult(true);
    }
}
