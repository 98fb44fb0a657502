/* Stand-in for the tracer's DST reporter configuration: imported when the reporter is "dst"; it
   has no beans of its own here. */
package com.alipay.sofa.tracer.plugins.dst;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DstReporterConfiguration {
}
