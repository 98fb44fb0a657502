/*
 * Client lifecycle, plus registration and lookup of references by service id.
 */
package com.alipay.sofa.rest.client;

import com.alipay.sofa.rest.client.reference.Reference;

public interface Client {
    void start();
    void stop();
    void registerReference(Reference ref);
    <T> Reference getReference(String serviceId);
}
