/* Stand-in for the registry client's kinds of registration. */
package com.alipay.sofa.registry.client.api.model;

public enum RegistryType {
    PUBLISHER, SUBSCRIBER, CONFIGURATOR
}
