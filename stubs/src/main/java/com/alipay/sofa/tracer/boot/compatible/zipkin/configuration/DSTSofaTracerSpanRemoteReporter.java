/* Stand-in for the tracer's DST span reporter: posts spans like the Zipkin reporter, to the
   collector found at the address server. */
package com.alipay.sofa.tracer.boot.compatible.zipkin.configuration;

import com.alipay.sofa.tracer.plugins.zipkin.ZipkinSofaTracerSpanRemoteReporter;

import org.springframework.web.client.RestTemplate;

public class DSTSofaTracerSpanRemoteReporter extends ZipkinSofaTracerSpanRemoteReporter {

    public DSTSofaTracerSpanRemoteReporter(RestTemplate restTemplate, String baseUrl) {
        super(restTemplate, baseUrl);
    }
}
