/* Stand-in for the registry client's publisher. */
package com.alipay.sofa.registry.client.api;

public interface Publisher extends Register {

    void republish(String... data);
}
