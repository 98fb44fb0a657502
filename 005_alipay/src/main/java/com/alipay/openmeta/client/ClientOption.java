package com.alipay.openmeta.client;

/**
 * ClientOption is for initializing or configuring {@see OpenMetaClient}, this interface provides a standard design pattern to extend
 * {@see OpenMetaClient}
 */
public interface ClientOption {

    /** Config option for client */
    void configOption(ClientOptions options);
}
