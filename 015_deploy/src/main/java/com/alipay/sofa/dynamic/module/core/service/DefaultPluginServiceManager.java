/*
 * Collects module uninstall processors from two sources: those added directly through
 * registerModuleUninstallProcessor, and, when a bundle context is given, those published as OSGi
 * services. Each call to getModuleUninstallProcessors builds a new list, with the directly
 * registered processors first and the service ones after them. The held set records which service
 * references have already been acquired, so repeated lookups do not pile up service use counts.
 */
package com.alipay.sofa.dynamic.module.core.service;

import com.alipay.sofa.dynamic.module.spi.service.PluginServiceManager;
import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The uninstall processors registered here, and, in the container, those the plug-ins register as
 * OSGi services.
 */
public class DefaultPluginServiceManager implements PluginServiceManager {

    private final BundleContext                  bundleContext;

    private final List<ModuleUninstallProcessor> processors = new CopyOnWriteArrayList<ModuleUninstallProcessor>();

    /**
     * A concurrent set of the references whose service this manager keeps acquired. Each reference
     * appears here at most once.
     */
    private final Set<ServiceReference<?>>       held       = Collections
                                                                .newSetFromMap(new ConcurrentHashMap<ServiceReference<?>, Boolean>());

    public DefaultPluginServiceManager(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void registerModuleUninstallProcessor(ModuleUninstallProcessor processor) {
        processors.add(processor);
    }

    @Override
    public List<ModuleUninstallProcessor> getModuleUninstallProcessors() {
        // Starts from a copy, so callers cannot change the registered list through the result.
        List<ModuleUninstallProcessor> all = new ArrayList<ModuleUninstallProcessor>(processors);
        // A null context, as the module test passes, means only the directly registered processors
        // are returned.
        if (bundleContext != null) {
            try {
                for (ServiceReference<ModuleUninstallProcessor> reference : bundleContext
                    .getServiceReferences(ModuleUninstallProcessor.class, null)) {
                    ModuleUninstallProcessor processor = bundleContext.getService(reference);
                    if (processor != null) {
                        // The first getService on a reference is kept and the reference is
                        // recorded. On later lookups the extra acquisition is released at once, so
                        // each reference stays acquired exactly once while its processor is still
                        // returned.
                        if (!held.add(reference)) {
                            bundleContext.ungetService(reference);
                        }
                        all.add(processor);
                    }
                }
            } catch (Exception e) {
                // Any lookup failure, including an invalid filter or a stopped bundle, surfaces as
                // an unchecked exception rather than a partial list.
                throw new IllegalStateException("cannot list the uninstall processors", e);
            }
        }
        return all;
    }
}
