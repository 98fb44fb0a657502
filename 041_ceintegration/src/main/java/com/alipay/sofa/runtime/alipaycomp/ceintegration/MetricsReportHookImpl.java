/*
 * Registers two Lookout info metrics per application: one lists its extension point components and
 * one lists its extension components. Each item gives the component name, health flag and state
 * description. Both metrics are tagged with the application name and read the component manager
 * when polled, so they reflect the components present at poll time rather than at registration. If
 * the framework has no runtime context for the application, that metric is not registered.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.info.AutoPollFriendlyInfo;
import com.alipay.lookout.api.info.AutoPollSuggestion;
import com.alipay.sofa.runtime.ce.integration.metrics.MetricsReportHook;
import com.alipay.sofa.runtime.ext.component.ExtensionComponent;
import com.alipay.sofa.runtime.ext.component.ExtensionPointComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetricsReportHookImpl implements MetricsReportHook {

    /**
     * Metric names for the extension and extension point lists; createId adds the app tag.
     */
    private static final String SOFA_EXTENSION       = "sofa.extension";

    private static final String SOFA_EXTENSION_POINT = "sofa.extension.point";

    @Override
    public void reportMetrics(String appName) {
        // Each report method looks up the runtime context on its own, so both return early without
        // registering anything when the context is absent.
        reportExtensionPointMetrics(appName);
        reportExtensionMetrics(appName);
    }

    private void reportExtensionPointMetrics(final String appName) {
        final SofaRuntimeContext sofaRuntimeContext = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeContext(appName);
        if (sofaRuntimeContext == null) {
            return;
        }
        // The context is captured once here; the anonymous info object keeps using it for every
        // later poll.
        Lookout.registry().info(createId(appName, SOFA_EXTENSION_POINT),
            new AutoPollFriendlyInfo<List<ExtensionStateInfo>>() {
                @Override
                public AutoPollSuggestion autoPollSuggest() {
                    return AutoPollSuggestion.POLL_WHEN_UPDATED;
                }

                @Override
                public long lastModifiedTime() {
                    // The hash code of the current component collection is reported as the
                    // modification time, so the value differs whenever the collection hashes
                    // differently, for example after a component is added. Whether a change in one
                    // component's state alters it depends on how the components compute their hash
                    // codes.
                    return sofaRuntimeContext
                        .getComponentManager()
                        .getComponentInfosByType(
                            ExtensionPointComponent.EXTENSION_POINT_COMPONENT_TYPE).hashCode();
                }

                @Override
                public List<ExtensionStateInfo> value() {
                    List<ExtensionStateInfo> list = new ArrayList<ExtensionStateInfo>();
                    Collection<ComponentInfo> references = sofaRuntimeContext.getComponentManager()
                        .getComponentInfosByType(
                            ExtensionPointComponent.EXTENSION_POINT_COMPONENT_TYPE);
                    for (ComponentInfo componentInfo : references) {
                        // Each entry is cast to ExtensionPointComponent, so every component
                        // registered under that type must be one, or the poll throws
                        // ClassCastException.
                        list
                            .add(convertToServiceReferenceStateInfo((ExtensionPointComponent) componentInfo));
                    }
                    return list;
                }

                private ExtensionStateInfo convertToServiceReferenceStateInfo(ExtensionPointComponent extensionPointComponent) {
                    return new ExtensionStateInfo(extensionPointComponent.getName().getName(),
                        extensionPointComponent.isHealthy().isHealthy(), extensionPointComponent
                            .getState().getDesc());
                }
            });
    }

    private void reportExtensionMetrics(final String appName) {
        final SofaRuntimeContext sofaRuntimeContext = SofaFrameworkHolder.sofaFramework
            .getSofaRuntimeContext(appName);
        if (sofaRuntimeContext == null) {
            return;
        }
        Lookout.registry().info(createId(appName, SOFA_EXTENSION),
            new AutoPollFriendlyInfo<List<ExtensionStateInfo>>() {
                @Override
                public AutoPollSuggestion autoPollSuggest() {
                    return AutoPollSuggestion.POLL_WHEN_UPDATED;
                }

                @Override
                public long lastModifiedTime() {
                    // Same modification-time scheme as the extension point metric, using the
                    // extension component collection.
                    return sofaRuntimeContext.getComponentManager()
                        .getComponentInfosByType(ExtensionComponent.EXTENSION_COMPONENT_TYPE)
                        .hashCode();
                }

                @Override
                public List<ExtensionStateInfo> value() {
                    List<ExtensionStateInfo> list = new ArrayList<ExtensionStateInfo>();
                    Collection<ComponentInfo> references = sofaRuntimeContext.getComponentManager()
                        .getComponentInfosByType(ExtensionComponent.EXTENSION_COMPONENT_TYPE);
                    for (ComponentInfo componentInfo : references) {
                        // Same cast rule: every component of the extension type must be an
                        // ExtensionComponent.
                        list
                            .add(convertToServiceReferenceStateInfo((ExtensionComponent) componentInfo));
                    }
                    return list;
                }

                private ExtensionStateInfo convertToServiceReferenceStateInfo(ExtensionComponent extensionComponent) {
                    return new ExtensionStateInfo(extensionComponent.getName().getName(),
                        extensionComponent.isHealthy().isHealthy(), extensionComponent.getState()
                            .getDesc());
                }
            });
    }

    private static Id createId(String appName, String id) {
        // Creates the id from the registry on each call; both metrics carry an app tag with the
        // application name.
        return Lookout.registry().createId(id).withTag("app", appName);
    }

}
