/* Stand-in for the tracer's RestTemplate customizer: span posts are sent as JSON. */
package com.alipay.sofa.tracer.plugins.zipkin;

import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class ZipkinSofaTracerRestTemplateCustomizer {

    public void customize(RestTemplate restTemplate) {
        restTemplate.getInterceptors().add((request, body, execution) -> {
            request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            return execution.execute(request, body);
        });
    }
}
