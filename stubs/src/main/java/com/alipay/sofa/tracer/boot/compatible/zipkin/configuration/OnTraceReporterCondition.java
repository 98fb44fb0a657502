/* Stand-in for the tracer's reporter condition: compares com.alipay.sofa.tracer.reporter with the
   value of @ConditionOnTraceReporter. */
package com.alipay.sofa.tracer.boot.compatible.zipkin.configuration;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OnTraceReporterCondition implements Condition {

    public static final String TRACE_REPORTER_KEY = "com.alipay.sofa.tracer.reporter";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata
            .getAnnotationAttributes(ConditionOnTraceReporter.class.getName());
        String reporter = context.getEnvironment().getProperty(TRACE_REPORTER_KEY);
        return attributes != null && reporter != null
               && reporter.trim().equalsIgnoreCase((String) attributes.get("value"));
    }
}
