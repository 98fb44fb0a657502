/*
 * Metadata key names used for node version and application entries.
 */
package com.alipay.sofa.rest.registry.entry;

public interface RegistryConstant {
    String NODE_MD_VERSION_KEY = "version";

    String NODE_MD_APPLICATION_KEY = "application";
}
