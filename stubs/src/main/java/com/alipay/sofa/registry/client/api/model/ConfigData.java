/* Stand-in for the registry client's pushed data of a configurator. */
package com.alipay.sofa.registry.client.api.model;

public interface ConfigData {

    String getData();
}
