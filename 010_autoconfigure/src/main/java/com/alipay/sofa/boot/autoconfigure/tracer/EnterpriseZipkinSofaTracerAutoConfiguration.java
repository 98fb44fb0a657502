/*
 * Replaces the inherited Zipkin span reporter with a DSTSofaTracerSpanRemoteReporter when the
 * trace reporter is "zipkin" and the enabled property is present and not "false". Because of
 * @AutoConfigureBefore, this subclass is processed before its parent
 * ZipkinSofaTracerAutoConfiguration. The reporter sends spans through a RestTemplate shaped by the
 * injected customizer. Its base URL is the configured value if that differs from the default;
 * otherwise it comes from a SofaTracerClusterAddress lookup keyed by the instance id and endpoint
 * read from the Environment.
 */
package com.alipay.sofa.boot.autoconfigure.tracer;

import com.alipay.common.tracer.SelfLog;
import com.alipay.common.tracer.core.utils.StringUtils;
import com.alipay.sofa.tracer.boot.compatible.zipkin.antvip.ClusterAddressService;
import com.alipay.sofa.tracer.boot.compatible.zipkin.antvip.SofaTracerClusterAddress;
import com.alipay.sofa.tracer.boot.compatible.zipkin.configuration.ConditionOnTraceReporter;
import com.alipay.sofa.tracer.boot.compatible.zipkin.configuration.DSTSofaTracerSpanRemoteReporter;
import com.alipay.sofa.tracer.boot.zipkin.properties.ZipkinSofaTracerProperties;
import com.alipay.sofa.tracer.plugins.zipkin.ZipkinSofaTracerRestTemplateCustomizer;
import com.alipay.sofa.tracer.plugins.zipkin.ZipkinSofaTracerSpanRemoteReporter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.web.client.RestTemplate;

/**
 * Zipkin AutoConfiguration For SOFATracer
 * disable by default, enable by with property:
 * <code><pre> com.alipay.sofa.tracer.zipkin.enabled = true </pre></code>
 **/
@AutoConfigureBefore({ ZipkinSofaTracerAutoConfiguration.class })
@EnableConfigurationProperties({ ZipkinSofaTracerProperties.class })
@ConditionOnTraceReporter("zipkin")
@ConditionalOnProperty(value = { "com.alipay.sofa.tracer.zipkin.enabled" }, matchIfMissing = false)
@ConditionalOnClass(value = { ZipkinSofaTracerSpanRemoteReporter.class, RestTemplate.class })
public class EnterpriseZipkinSofaTracerAutoConfiguration extends ZipkinSofaTracerAutoConfiguration {

    // This is both the fallback target and the marker that no base URL was configured.
    private final static String DEFAULT_BASE_URL = "http://localhost:9411/";

    @Autowired
    ZipkinSofaTracerProperties zipkinProperties;

    /**
     * create remote report to send data
     * with confreg cluster url finder
     */
    @Bean
    @ConditionalOnMissingBean
    public ZipkinSofaTracerSpanRemoteReporter zipkinSofaTracerSpanReporter(ZipkinSofaTracerRestTemplateCustomizer zipkinSofaTracerRestTemplateCustomizer) {
        // A fresh template is built for each call, so customization affects only this reporter.
        RestTemplate restTemplate = new RestTemplate();
        //publish the instance id as a system property before customizing the template
        String instanceId = environment.getProperty(INSTANCE_ID);
        String antvip = environment.getProperty(ANT_VIP_ENDPOINT);
        // System.setProperty throws NullPointerException on a null value, so a missing instance id
        // is published as an empty string.
        System.setProperty("instanceId", instanceId == null ? "" : instanceId);
        zipkinSofaTracerRestTemplateCustomizer.customize(restTemplate);
        String baseUrl = DEFAULT_BASE_URL;
        // For example, a configured base URL other than the default is used directly and no lookup
        // happens; a value equal to the default triggers the lookup.
        if (!DEFAULT_BASE_URL.equals(zipkinProperties.getBaseUrl())) {
            baseUrl = zipkinProperties.getBaseUrl();
        } else {
            try {
                // The instance id and endpoint may be null here if the properties are unset.
                ClusterAddressService clusterAddressService = new SofaTracerClusterAddress(
                    instanceId, antvip);
                baseUrl = clusterAddressService.baseUrl();
            } catch (Exception e) {
                // On failure, baseUrl keeps the default assigned before the try, and startup
                // continues.
                SelfLog.error("Cannot get baseUrl from confreg server." + e.getMessage());
            } finally {
                // This also covers a lookup that returns null or blank without throwing; for
                // example, a returned "" becomes the default.
                if (StringUtils.isBlank(baseUrl)) {
                    // use as the default
                    baseUrl = DEFAULT_BASE_URL;
                }
            }
        }
        SelfLog.info("DST Server target baseUrl : " + baseUrl);
        return new DSTSofaTracerSpanRemoteReporter(restTemplate, baseUrl);
    }

    // Field injection completes before Spring invokes the bean method, so environment is set when
    // the method reads it.
    @Autowired
    private Environment environment;

    // This is the property key for the instance id, which is also published as the "instanceId"
    // system property.
    private static final String INSTANCE_ID       = "com.alipay.instanceid";
    // This is the property key whose value is passed to SofaTracerClusterAddress together with the
    // instance id.
    private static final String ANT_VIP_ENDPOINT  = "com.telnonor.antvip.endpoint";
}
