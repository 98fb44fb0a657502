/* Stand-in for the registry client's publisher registration. */
package com.alipay.sofa.registry.client.api.registration;

public class PublisherRegistration extends BaseRegistration {

    public PublisherRegistration(String dataId) {
        this.dataId = dataId;
    }
}
