package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The modules of an application by name, resolved in Require-Module order: a module is resolved
 * after every module it requires; the others stay pending with what they still wait for.
 */
public class DeployRegistry implements DependencyTree<String, DeploymentDescriptor> {
    private final Map<String, Entry<String, DeploymentDescriptor>> entries = new LinkedHashMap<String, Entry<String, DeploymentDescriptor>>();

    public void add(DeploymentDescriptor dd) {
        add(dd.getModuleName(), dd, new LinkedHashSet<String>(dd.getRequiredModules()));
    }

    @Override
    public synchronized void add(String key, DeploymentDescriptor object, Set<String> requires) {
        entries.put(key, new Entry<String, DeploymentDescriptor>(key, object, requires));
    }

    /** The resolved modules, each after the modules it requires. */
    public synchronized List<DeploymentDescriptor> getResolvedObjects() {
        List<DeploymentDescriptor> result = new ArrayList<DeploymentDescriptor>();
        Set<String> resolved = new LinkedHashSet<String>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Entry<String, DeploymentDescriptor> entry : entries.values()) {
                if (!resolved.contains(entry.getKey()) && resolved.containsAll(entry.getWaitsFor())) {
                    resolved.add(entry.getKey());
                    result.add(entry.getObject());
                    progress = true;
                }
            }
        }
        return result;
    }

    /** The modules that are not resolved, each with the required modules that are missing or pending. */
    public synchronized List<Entry<String, DeploymentDescriptor>> getPendingEntries() {
        Set<String> resolved = new LinkedHashSet<String>();
        for (DeploymentDescriptor dd : getResolvedObjects()) {
            resolved.add(dd.getModuleName());
        }
        List<Entry<String, DeploymentDescriptor>> pending = new ArrayList<Entry<String, DeploymentDescriptor>>();
        for (Entry<String, DeploymentDescriptor> entry : entries.values()) {
            if (!resolved.contains(entry.getKey())) {
                Set<String> waitsFor = new LinkedHashSet<String>(entry.getWaitsFor());
                waitsFor.removeAll(resolved);
                pending.add(new Entry<String, DeploymentDescriptor>(entry.getKey(), entry.getObject(),
                    waitsFor));
            }
        }
        return pending;
    }
}
