/*
 * Runtime component that marks a rest-client configuration as registered with the SOFA component
 * manager. It carries a fixed name of type rest-client and exposes no properties. Activation sets
 * its status and does nothing else.
 */
package com.alipay.sofa.rest.integration.rt.spring.xml.client;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.component.ComponentName;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.AbstractComponent;

import java.util.Map;

public class RestClientComponent extends AbstractComponent {

    public RestClientComponent() {
        this.componentName = new ComponentName(getType(), "sofa-rest-client");
    }

    @Override
    public ComponentType getType() {
        return new ComponentType("rest-client");
    }

    @Override
    public Map<String, Property> getProperties() {
        return null;
    }

    @Override
    public void activate() throws ServiceRuntimeException {
        // Activation only changes the status; no client resource is created or started here.
        this.componentStatus = ComponentStatus.ACTIVATED;
    }
}
