package com.alipay.sofa.service.api.component;

import org.w3c.dom.Element;

/**
 * Describes one extension built from an XML element. Both component names use the runtime API
 * ComponentName type, not the one in this package.
 */
public interface Extension {

    /**
     * Gets the name of the component that contained the XML element corresponding to
     * this extension.
     *
     * @return the name of the component
     */
    com.alipay.sofa.runtime.api.component.ComponentName getComponentName();

    /**
     * Gets the name of the component with the extension point that processes this extension.
     *
     * @return the name of the component
     */
    com.alipay.sofa.runtime.api.component.ComponentName getTargetComponentName();

    /**
     * Gets the name of the extension point that processes this extension.
     *
     * @return the name of the extension point
     */
    String getExtensionPoint();

    /**
     * Gets the DOM element that was used to create this extension.
     *
     * @return a DOM element
     */
    Element getElement();

    /**
     * Gets the extension contributions that were processed for this componentName.
     *
     * @return the contributions
     */
    Object[] getContributions();

    /**
     * Gets the class loader of the bundle that contained the extension.
     *
     * @return the class loader
     */
    ClassLoader getAppClassLoader();

    String getId();

    /**
     * Returns the deprecated ComponentInstance, while the name getters above use the runtime API
     * type.
     */
    @Deprecated
    ComponentInstance getComponent();

}
