/*
 * Registers Lookout info entries describing a SOFA application: its reference components, its
 * service components, the health check outcome, and Maven coordinates read from jars on a module
 * classpath. Each report method registers an anonymous Info or AutoPollFriendlyInfo under the
 * caller's Id. Values are computed when value() is read, not at registration. The reference and
 * service entries report change through lastModifiedTime by comparing the current component
 * collection with a snapshot held in the anonymous object. They return the current time on change
 * and -1 otherwise. Components that fail conversion are logged and skipped, so one bad component
 * leaves the rest of the list intact.
 */
package com.alipay.sofa.runtime.ce.integration.metrics;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.info.AutoPollFriendlyInfo;
import com.alipay.lookout.api.info.AutoPollSuggestion;
import com.alipay.lookout.api.info.Info;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.GAV;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.HealthCheckResult;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.ServiceReferenceStateInfo;
import com.alipay.sofa.runtime.health.CheckResult;
import com.alipay.sofa.runtime.health.DefaultChecker;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.service.component.Reference;
import com.alipay.sofa.runtime.service.component.ReferenceComponent;
import com.alipay.sofa.runtime.service.component.Service;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * metrics collector
 *
 */
public class MetricsUtil {

    /**
     * Reported when the health check says every check passed; DOWN_STATUS otherwise.
     */
    private static final String                     UP_STATUS       = "UP";

    private static final String                     DOWN_STATUS     = "DOWN";

    /**
     * Only comma-separated classpath entries ending in this suffix are inspected for coordinates.
     */
    private static final String                     JAR_SUFFIX      = ".jar";
    private static final String                     POM_PROPERTIES  = "pom.properties";
    private static final String                     ARTIFACT_ID     = "artifactId";
    private static final String                     GROUP_ID        = "groupId";
    private static final String                     VERSION         = "version";

    /**
     * Registers a fixed message. lastModifiedTime is always -1 and value always returns the same
     * msg, so it never signals a change.
     */
    public static <T> void infoOnlyOnce(Id id, final T msg) {
        Lookout.registry().info(id, new AutoPollFriendlyInfo<T>() {
            public AutoPollSuggestion autoPollSuggest() {
                return AutoPollSuggestion.POLL_WHEN_UPDATED;
            }

            public long lastModifiedTime() {
                return -1L;
            }

            @Override
            public T value() {
                return msg;
            }
        });
    }

    /**
     * Nothing is registered when the application has no runtime context, and the caller is not
     * told.
     */
    public static void reportReferenceMetrics(final String appName, Id id) {
        final SofaRuntimeContext sofaRuntimeContext = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeContext(appName);
        if (sofaRuntimeContext == null) {
            return;
        }
        Lookout.registry().info(id, new AutoPollFriendlyInfo<List<ServiceReferenceStateInfo>>() {
            public AutoPollSuggestion autoPollSuggest() {
                return AutoPollSuggestion.POLL_WHEN_UPDATED;
            }

            public long lastModifiedTime() {
                // Calling this updates the snapshot as a side effect. Two calls with no component
                // change in between return the current time and then -1.
                if (referenceComponentChanged()) {
                    return System.currentTimeMillis();
                } else {
                    return -1L;
                }
            }

            @Override
            public List<ServiceReferenceStateInfo> value() {
                List<ServiceReferenceStateInfo> list = new ArrayList<ServiceReferenceStateInfo>();
                Collection<ComponentInfo> references = sofaRuntimeContext.getComponentManager()
                    .getComponentInfosByType(ReferenceComponent.REFERENCE_COMPONENT_TYPE);

                for (ComponentInfo componentInfo : references) {
                    try {
                        // A component that is not a ReferenceComponent throws ClassCastException
                        // here. It is caught below like any conversion error, so only that entry
                        // is lost.
                        list.add(convertToServiceReferenceStateInfo((ReferenceComponent) componentInfo));
                    } catch (Throwable t) {
                        SofaLogger.DEFAULT_LOG.error("convert error, ", t);
                    }
                }

                return list;
            }

            // Every binding is listed, healthy or not, as "[name] " with a trailing space.
            // Bindings named a and b give "[a] [b] ".
            private ServiceReferenceStateInfo convertToServiceReferenceStateInfo(ReferenceComponent referenceComponent) {
                Reference reference = referenceComponent.getReference();
                StringBuilder sb = new StringBuilder();
                for (Binding binding : reference.getBindings()) {
                    sb.append("[").append(binding.getName()).append("]").append(" ");
                }

                return new ServiceReferenceStateInfo(referenceComponent.getName().getName(),
                    reference.getUniqueId(), referenceComponent.isHealthy().isHealthy(),
                    referenceComponent.getState().getDesc(), sb.toString());
            }

            // Starts null. Collection.equals(null) is false, so the first change check always
            // reports a change.
            private Collection<ComponentInfo> previousReferenceComponentInfos;

            // Synchronized so that concurrent polls cannot interleave the read, compare and
            // overwrite of the snapshot.
            private synchronized boolean referenceComponentChanged() {
                Collection<ComponentInfo> referenceComponentInfos = sofaRuntimeContext
                    .getComponentManager().getComponentInfosByType(
                        ReferenceComponent.REFERENCE_COMPONENT_TYPE);
                // Change detection depends on the equals of the returned collection and its
                // elements. Equal contents mean unchanged, and the stored snapshot is kept.
                if (referenceComponentInfos.equals(previousReferenceComponentInfos)) {
                    return false;
                }

                previousReferenceComponentInfos = referenceComponentInfos;
                return true;
            }
        });
    }

    /**
     * Mirrors reportReferenceMetrics for service components. It returns without registering when
     * no runtime context exists for appName.
     */
    public static void reportServiceMetrics(final String appName, Id id) {
        final SofaRuntimeContext sofaRuntimeContext = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeContext(appName);
        if (sofaRuntimeContext == null) {
            return;
        }
        Lookout.registry().info(id, new AutoPollFriendlyInfo<List<ServiceReferenceStateInfo>>() {
            public AutoPollSuggestion autoPollSuggest() {
                return AutoPollSuggestion.POLL_WHEN_UPDATED;
            }

            public long lastModifiedTime() {
                if (serviceComponentChanged()) {
                    return System.currentTimeMillis();
                } else {
                    return -1L;
                }
            }

            @Override
            public List<ServiceReferenceStateInfo> value() {
                List<ServiceReferenceStateInfo> list = new ArrayList<ServiceReferenceStateInfo>();
                Collection<ComponentInfo> services = sofaRuntimeContext.getComponentManager()
                    .getComponentInfosByType(ServiceComponent.SERVICE_COMPONENT_TYPE);

                for (ComponentInfo componentInfo : services) {
                    try {
                        ServiceReferenceStateInfo serviceReferenceStateInfo = convertToServiceReferenceStateInfo((ServiceComponent) componentInfo);
                        // A null result means the service had no healthy binding, so it is left
                        // out of the report rather than listed.
                        if(serviceReferenceStateInfo == null){
                            continue;
                        }
                        list.add(serviceReferenceStateInfo);
                    } catch (Throwable t) {
                        SofaLogger.DEFAULT_LOG.error("convert error, ", t);
                    }
                }

                return list;
            }

            private ServiceReferenceStateInfo convertToServiceReferenceStateInfo(ServiceComponent serviceComponent) {
                Service service = serviceComponent.getService();
                StringBuilder sb = new StringBuilder();
                for (Binding binding : service.getBindings()) {
                    // Unlike references, only healthy bindings are listed. A service whose
                    // bindings are all unhealthy yields an empty builder.
                    if(binding.healthCheck().isHealthy()){
                        sb.append("[").append(binding.getName()).append("]").append(" ");
                    }
                }

                // An empty builder means no healthy binding. Null is returned so value() drops
                // this service.
                if(sb.length() == 0){
                    return null;
                }

                return new ServiceReferenceStateInfo(serviceComponent.getName().getName(),
                    service.getUniqueId(), serviceComponent.isHealthy().isHealthy(),
                    serviceComponent.getState().getDesc(), sb.toString());
            }

            // Starts null, so the first poll reports a change.
            private Collection<ComponentInfo> previousServiceComponentInfos;

            // Same snapshot logic as referenceComponentChanged, using its own service snapshot.
            private synchronized boolean serviceComponentChanged() {
                Collection<ComponentInfo> serviceComponentInfos = sofaRuntimeContext
                    .getComponentManager().getComponentInfosByType(
                        ServiceComponent.SERVICE_COMPONENT_TYPE);
                if (serviceComponentInfos.equals(previousServiceComponentInfos)) {
                    return false;
                }

                previousServiceComponentInfos = serviceComponentInfos;
                return true;
            }
        });
    }

    /**
     * The checker is fetched from the injector once, at registration. There is no lastModifiedTime
     * hint, and each value() read runs a full health check.
     */
    public static void reportHealthCheckInfo(Id sofaHealthCheckId) {
        final DefaultChecker defaultChecker = SofaFrameworkHolder.injector.getInstance(DefaultChecker.class);
        Lookout.registry().info(sofaHealthCheckId, new Info<HealthCheckResult>() {
            @Override
            public HealthCheckResult value() {
                CheckResult checkResult = defaultChecker.checkResult(Collections.EMPTY_MAP, true,
                    true);
                // Any failing check turns the whole result DOWN. The reports are passed through
                // unchanged.
                return new HealthCheckResult(checkResult.isAllPassed() ? UP_STATUS : DOWN_STATUS,
                    checkResult.getReports());
            }
        });
    }

    /**
     * The classpath header is captured at registration, but jars are reopened and parsed on every
     * value() read.
     */
    public static void reportSofaClasspath(Id sofaClasspathId, final String moduleClasspathHeader) {
        Lookout.registry().info(sofaClasspathId, new AutoPollFriendlyInfo<List<GAV>>() {

            public AutoPollSuggestion autoPollSuggest() {

                return AutoPollSuggestion.POLL_WHEN_UPDATED;
            }

            public long lastModifiedTime() {
                // never modified
                return -1L;
            }

            @Override
            public List<GAV> value() {
                // Recomputed on each read, so jar contents are reread each time rather than
                // cached.
                return getGAVByModulesClasspath(moduleClasspathHeader);
            }

            private List<GAV> getGAVByModulesClasspath(String moduleClasspathHeader) {
                // A null or empty header yields an empty, immutable list.
                if (moduleClasspathHeader == null || moduleClasspathHeader.length() == 0) {
                    return Collections.emptyList();
                }
                // Entries are split on commas without trimming. "x.jar,y.zip,z.jar" yields GAVs
                // for x.jar and z.jar, while "a.jar " with a trailing space is skipped by the
                // suffix check.
                String[] files = moduleClasspathHeader.split(",");

                List<GAV> gavs = new ArrayList<GAV>(files.length);

                for (String file : files) {
                    if (file == null || !file.endsWith(JAR_SUFFIX)) {
                        continue;
                    }
                    // The GAV gets its file path even if the jar later fails to open. Its
                    // coordinates then stay unset, but it is still added.
                    GAV gav = new GAV();
                    JarFile jf = null;
                    gav.setFile(file);
                    try {
                        jf = new JarFile(file);
                        Enumeration<JarEntry> enumeration = jf.entries();
                        while (enumeration.hasMoreElements()) {
                            JarEntry je = enumeration.nextElement();
                            String jeNm = je.getName();
                            // Any entry ending in pom.properties matches. If a jar has several,
                            // each overwrites the previous values, so the last one in entry order
                            // wins.
                            if (jeNm.endsWith(POM_PROPERTIES)) {
                                Properties properties = new Properties();
                                // The reader uses the platform default charset and is closed in
                                // the finally below, even if load fails.
                                InputStreamReader reader = new InputStreamReader(jf.getInputStream(je));
                                try {
                                    properties.load(reader);
                                } finally {
                                    reader.close();
                                }
                                gav.setArtifactId(properties.getProperty(ARTIFACT_ID));
                                gav.setGroupId(properties.getProperty(GROUP_ID));
                                gav.setVersion(properties.getProperty(VERSION));
                            }
                        }
                    } catch (Throwable t) {
                        //ignore any exception
                    } finally {
                        // The jar is closed whether or not reading failed. A failure on close is
                        // also ignored.
                        if (jf != null) {
                            try {
                                jf.close();
                            } catch (Throwable t) {
                                //ignore any exception
                            }
                        }
                    }

                    // Added even when opening or reading the jar failed, so every jar entry on the
                    // classpath appears in the result.
                    gavs.add(gav);
                }

                return gavs;
            }
        });
    }

}
