/* Stand-in for the tracer's collector address lookup. */
package com.alipay.sofa.tracer.boot.compatible.zipkin.antvip;

public interface ClusterAddressService {

    /**
     * @return the base URL of the span collector, e.g. http://127.0.0.1:9411/
     */
    String baseUrl() throws Exception;
}
