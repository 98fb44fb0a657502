/* Stand-in for the tracer's reporter condition: matches when the setting
   com.alipay.sofa.tracer.reporter names the given reporter (any case). */
package com.alipay.sofa.tracer.boot.compatible.zipkin.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
@Conditional(OnTraceReporterCondition.class)
public @interface ConditionOnTraceReporter {

    String value();
}
