package com.alipay.sofa.cluster.registry;

/**
 * some constant defined in registry
 *
 */
public interface  RegistryConstant {

    /**
     * key used in metadata for version,generally used in combination with subscribe method
     */
    String NODE_MD_VERSION_KEY = "version";

    /**
     * key used in metadata for application,generally used in combination with subscribe method
     */
    String NODE_MD_APPLICATION_KEY = "application";

}
