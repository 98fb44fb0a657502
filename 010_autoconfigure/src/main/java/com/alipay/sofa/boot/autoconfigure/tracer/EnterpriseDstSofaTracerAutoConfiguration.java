package com.alipay.sofa.boot.autoconfigure.tracer;

import com.alipay.sofa.tracer.boot.compatible.zipkin.configuration.ConditionOnTraceReporter;
import com.alipay.sofa.tracer.plugins.dst.DstReporterConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * DST reporter AutoConfiguration For SOFATracer,
 * active when the trace reporter is "dst"
 **/
@Configuration
@ConditionOnTraceReporter("dst")
@AutoConfigureBefore({ ZipkinSofaTracerAutoConfiguration.class,
                      EnterpriseZipkinSofaTracerAutoConfiguration.class })
@ConditionalOnClass(value = { DstReporterConfiguration.class })
@Import({ DstReporterConfiguration.class })
public class EnterpriseDstSofaTracerAutoConfiguration {

}
