/*
 * Publishes deployment metrics for an installed application through the Lookout registry, each
 * under an id tagged with app_name. process reads the ApplicationRuntimeModel stored on the
 * artifact under "APPLICATION" and stops at once when sofa_disable_metrics_collect is "true".
 * Otherwise it reports configuration, module states, module and bean load times, manifest headers,
 * service and reference metrics, an optional injected hook and, unless separately disabled,
 * health-check data. The module-cost pass fills a shared bean-cost list as a side effect, and that
 * list is sorted and reported only afterwards, so those two steps must keep their order.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifest;
import com.alipay.lookout.api.Lookout;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.DependencyTree;
import com.alipay.sofa.runtime.ce.integration.metrics.MetricsReportHook;
import com.alipay.sofa.runtime.ce.integration.metrics.MetricsUtil;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.AceManifestInfo;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.SofaBeanCost;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.SofaModuleCost;
import com.alipay.sofa.runtime.ce.integration.metrics.pojo.SofaModuleInfo;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spring.BeanLoadCostBeanFactory;
import com.google.inject.Binding;
import com.google.inject.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

public class MetricsReportStage implements PipelineStage {

    /**
     * Metric names passed to createId; every report in process pairs one of these with the
     * app_name tag.
     */
    private static final String  SOFA_MODULES             = "sofa.modules";
    private static final String  SOFA_CONFIGS             = "sofa.configs";
    private static final String  SOFA_MODULE_LOAD_TIME    = "sofa.module.load.time";
    private static final String  SOFA_BEAN_LOAD_TIME      = "sofa.bean.load.time";
    private static final String  SOFA_CLASSPATH           = "sofa.classpath";
    private static final String  ACE_MANIFEST             = "ace.manifest";
    private static final String  SOFA_SERVICES            = "sofa.services";
    private static final String  SOFA_REFERENCES          = "sofa.references";
    private static final String  SOFA_HEALTHCHECK         = "sofa.healthcheck";

    /**
     * Suffix appended to every recorded cost, so 120 becomes "120ms"; the comparators strip
     * exactly TIME_UNIT_LENGTH (2) characters to parse the number back.
     */
    private static final String  TIME_UNIT                = "ms";
    private static final String  APP_NAME                 = "app_name";
    private static final int     TIME_UNIT_LENGTH         = TIME_UNIT.length();

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        String appName = installArtifact.getAppName();

        // Expects the model that ModelCreatingStage.doProcess stores under this same key; without
        // it, application is null and the next statement throws NullPointerException.
        ApplicationRuntimeModel application = (ApplicationRuntimeModel) installArtifact
            .getProperty("APPLICATION");
        AppConfiguration appConfiguration = application.getSofaRuntimeContext()
            .getAppConfiguration();

        // 配置关闭就不上报数据
        String sofaDisableMetricsCollect = appConfiguration
            .getPropertyValue("sofa_disable_metrics_collect");
        // Only the exact lower-case string "true" disables reporting; null, "TRUE" or any other
        // value lets collection continue.
        if (Boolean.TRUE.toString().equals(sofaDisableMetricsCollect)) {
            return;
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " MetricsReportStage Start +++++++++++++++++");

        MetricsUtil.infoOnlyOnce(Lookout.registry().createId(SOFA_CONFIGS)
            .withTag(APP_NAME, appName), application.getProperties());

        // Snapshot of module states as name lists: resolved, pending (with what each waits for),
        // installed, failed, inactive and load-first.
        MetricsUtil.infoOnlyOnce(
            Lookout.registry().createId(SOFA_MODULES).withTag(APP_NAME, appName),
            new SofaModuleInfo(convertToSofaModules(application.getResolvedBundleDeployments()),
                getModulesNotInstall(application.getDeployRegistry().getPendingEntries()),
                convertToSofaModules(application.getInstalled()),
                convertToSofaModules(application.getFailed()),
                convertToSofaModules(application.getAllInactiveDeployments()),
                convertToSofaModules(application.getLoadFirst())));
        // Starts empty and is filled by getBeanCost while the next call computes module costs, so
        // it can be sorted and reported only after that call.
        List<SofaBeanCost> sofaBeanCosts = new ArrayList<SofaBeanCost>();
        MetricsUtil.infoOnlyOnce(
            Lookout.registry().createId(SOFA_MODULE_LOAD_TIME).withTag(APP_NAME, appName),
            getSortedModuleCost(application.getInstalled(), sofaBeanCosts));

        MetricsUtil.infoOnlyOnce(
            Lookout.registry().createId(SOFA_BEAN_LOAD_TIME).withTag(APP_NAME, appName),
            sortSofaBeanCosts(sofaBeanCosts));

        BundleManifest bundleManifest = installArtifact.getBundleManifest();
        MetricsUtil.reportSofaClasspath(
            Lookout.registry().createId(SOFA_CLASSPATH).withTag(APP_NAME, appName),
                bundleManifest.getHeader("Modules-Classpath"));

        // Import-Package and DynamicImport-Package are split into entries by convertToArray; an
        // absent header becomes an empty array.
        MetricsUtil.infoOnlyOnce(
            Lookout.registry().createId(ACE_MANIFEST).withTag(APP_NAME, appName),
            new AceManifestInfo(convertToArray(bundleManifest.getHeader("Import-Package")),
                convertToArray(bundleManifest.getHeader("DynamicImport-Package"))));

        MetricsUtil.reportServiceMetrics(appName,
            Lookout.registry().createId(SOFA_SERVICES).withTag(APP_NAME, appName));
        MetricsUtil.reportReferenceMetrics(appName,
            Lookout.registry().createId(SOFA_REFERENCES).withTag(APP_NAME, appName));

        // The hook is optional: getMetricsReportHook returns null when no binding exists, and this
        // step is then skipped.
        MetricsReportHook metricsReportHook = getMetricsReportHook();
        if (metricsReportHook != null) {
            metricsReportHook.reportMetrics(appName);
        }

        String disableHealthCheckMetricsCollect = appConfiguration
            .getPropertyValue("sofa_disable_healthecheck_metrics_collect");
        // Health-check reporting has its own switch with the same exact-"true" rule, checked
        // independently of the first one.
        if (!Boolean.TRUE.toString().equals(disableHealthCheckMetricsCollect)) {
            MetricsUtil.reportHealthCheckInfo(
                Lookout.registry().createId(SOFA_HEALTHCHECK)
                    .withTag(APP_NAME, appName));
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                                    + " MetricsReportStage End +++++++++++++++++");
    }

    /**
     * Builds one SofaModuleCost per installed descriptor and orders them by elapsed time, largest
     * first; null or empty input returns an empty list without touching sofaBeanCosts.
     */
    private List<SofaModuleCost> getSortedModuleCost(List<DeploymentDescriptor> deploymentDescriptors,
                                                     List<SofaBeanCost> sofaBeanCosts) {
        List<SofaModuleCost> moduleCostBeens = new ArrayList<SofaModuleCost>();
        if (deploymentDescriptors == null || deploymentDescriptors.size() == 0) {
            return moduleCostBeens;
        }
        for (DeploymentDescriptor deploymentDescriptor : deploymentDescriptors) {
            moduleCostBeens.add(doGetModuleCost(deploymentDescriptor, sofaBeanCosts));
        }

        Collections.sort(moduleCostBeens, new Comparator<SofaModuleCost>() {
            @Override
            public int compare(SofaModuleCost o1, SofaModuleCost o2) {
                // Subtracting o1's time from o2's gives descending order: for "30ms" and "120ms",
                // 120 - 30 > 0, so the 120 ms module sorts first.
                return extractCostTime(o2) - extractCostTime(o1);
            }

            // Parses back the string built in doGetModuleCost: "120ms" has length 5, and 5 minus 2
            // leaves "120".
            private int extractCostTime(SofaModuleCost sofaModuleCost) {
                String costTime = sofaModuleCost.getModuleCost();
                return Integer.parseInt(costTime.substring(0, costTime.length()
                                                              - TIME_UNIT_LENGTH));
            }
        });

        return moduleCostBeens;
    }

    /**
     * Sorts the bean costs in place, slowest first, with the same suffix-stripping parse, and
     * returns the same list instance.
     */
    private List<SofaBeanCost> sortSofaBeanCosts(List<SofaBeanCost> sofaBeanCosts) {
        Collections.sort(sofaBeanCosts, new Comparator<SofaBeanCost>() {
            @Override
            public int compare(SofaBeanCost o1, SofaBeanCost o2) {
                return extractCostTime(o2) - extractCostTime(o1);
            }

            private int extractCostTime(SofaBeanCost sofaBeanCost) {
                String costTime = sofaBeanCost.getCostTime();
                return Integer.parseInt(costTime.substring(0, costTime.length()
                                                              - TIME_UNIT_LENGTH));
            }
        });
        return sofaBeanCosts;
    }

    /**
     * Records the module name, its elapsed time with the ms suffix and the per-bean map;
     * getBeanCost also appends each bean to the shared list.
     */
    private SofaModuleCost doGetModuleCost(DeploymentDescriptor deploymentDescriptor,
                                           List<SofaBeanCost> sofaBeanCosts) {
        SofaModuleCost sofaModuleCost = new SofaModuleCost();
        sofaModuleCost.setModuleName(deploymentDescriptor.getName());
        sofaModuleCost.setModuleCost(deploymentDescriptor.getElapsedTime() + TIME_UNIT);
        sofaModuleCost.setBeanCost(getBeanCost(deploymentDescriptor, sofaBeanCosts));
        return sofaModuleCost;
    }

    /**
     * Reads per-bean load times only when the module's Spring bean factory is a
     * BeanLoadCostBeanFactory; any other factory yields an empty map and adds nothing to
     * sofaBeanCosts. The descriptor's application context is cast to
     * ConfigurableApplicationContext, so it must be one.
     */
    private Map<String, String> getBeanCost(DeploymentDescriptor deploymentDescriptor,
                                            List<SofaBeanCost> sofaBeanCosts) {
        Map<String, String> beanCost = new HashMap<String, String>();
        ConfigurableListableBeanFactory beanFactory = ((ConfigurableApplicationContext) deploymentDescriptor
            .getApplicationContext()).getBeanFactory();

        if (!(beanFactory instanceof BeanLoadCostBeanFactory)) {
            return beanCost;
        }

        BeanLoadCostBeanFactory beanLoad = (BeanLoadCostBeanFactory) beanFactory;

        List<BeanLoadCostBeanFactory.BeanNode> beanCosts = beanLoad.getBeanLoadList();
        if (beanCosts != null && !beanCosts.isEmpty()) {
            for (Iterator<BeanLoadCostBeanFactory.BeanNode> beanNameNode = beanCosts.iterator(); beanNameNode
                .hasNext();) {
                BeanLoadCostBeanFactory.BeanNode node = beanNameNode.next();
                // The map is keyed by bean class name, so two beans of one class keep only the
                // later time here, while the shared list receives both.
                beanCost.put(node.beanClassName, node.costTime + TIME_UNIT);
                sofaBeanCosts.add(new SofaBeanCost(deploymentDescriptor.getName(),
                    node.beanClassName, node.costTime + TIME_UNIT));
            }
        }

        return beanCost;
    }

    /**
     * Maps descriptors to their names in order; null or empty input gives an empty list.
     */
    private List<String> convertToSofaModules(List<DeploymentDescriptor> deploymentDescriptors) {
        List<String> sofaModules = new ArrayList<String>();
        if (deploymentDescriptors == null || deploymentDescriptors.size() == 0) {
            return sofaModules;
        }
        for (DeploymentDescriptor deploymentDescriptor : deploymentDescriptors) {
            sofaModules.add(deploymentDescriptor.getName());
        }
        return sofaModules;
    }

    /**
     * Formats each pending entry as its key, a colon, then the string form of what it waits for;
     * null or empty input gives an empty list.
     */
    private List<String> getModulesNotInstall(List<DependencyTree.Entry<String, DeploymentDescriptor>> pendingEntries) {
        List<String> modulesNotInstall = new ArrayList<String>();
        if (pendingEntries == null || pendingEntries.size() == 0) {
            return modulesNotInstall;
        }
        for (DependencyTree.Entry<String, DeploymentDescriptor> entry : pendingEntries) {
            modulesNotInstall.add(entry.getKey() + ":" + entry.getWaitsFor());
        }
        return modulesNotInstall;
    }

    private String[] convertToArray(String str) {
        if (str == null || str.length() == 0) {
            return new String[] {};
        }
        // Splits on commas followed by an even number of double quotes, that is, commas outside
        // quoted text: a;version="[1,2)",b gives two entries, not three.
        return str.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    }

    /**
     * Looks up an explicit Guice binding for MetricsReportHook on the shared injector;
     * getExistingBinding returns null when none is registered, and a binding without a provider
     * also yields null.
     */
    public MetricsReportHook getMetricsReportHook() {
        Key<MetricsReportHook> key = Key.get(MetricsReportHook.class);
        Binding<MetricsReportHook> binding = SofaFrameworkHolder.injector
            .getExistingBinding(key);
        MetricsReportHook metricsReportHook = null;
        if (binding != null && binding.getProvider() != null) {
            metricsReportHook = binding.getProvider().get();
        }
        return metricsReportHook;
    }
}
