/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.binding;

import com.alipay.sofa.runtime.model.InterfaceMode;

import java.util.Map;
import java.util.Set;

public interface Contract {
    String getUniqueId();

    Class<?> getInterfaceType();

    InterfaceMode getInterfaceMode();

    String getProperty(String key);

    Map<String, String> getProperties();

    Set<Binding> getBindings();

    void addBinding(Binding binding);

    boolean hasBinding();
}
