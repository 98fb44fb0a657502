/*
 * Keeps modules in two concurrent maps: one from name to a version-to-manager map, and one from
 * name to the single active version. The constructor builds one command chain from install,
 * uninstall, check and switch commands, and each command receives this framework. Until start
 * runs, configurations is an empty map and the holder does not point here. start copies the
 * configuration and publishes this instance through DynamicFrameworkHolder. stop sends an
 * uninstall request for every registered name and version through the same chain, then clears the
 * holder if it still points here.
 */
package com.alipay.sofa.dynamic.module.core;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.core.command.CheckCommand;
import com.alipay.sofa.dynamic.module.core.command.InstallCommand;
import com.alipay.sofa.dynamic.module.core.command.StandardCommandChain;
import com.alipay.sofa.dynamic.module.core.command.SwitchCommand;
import com.alipay.sofa.dynamic.module.core.command.UninstallCommand;
import com.alipay.sofa.dynamic.module.log.DynamicLogger;
import com.alipay.sofa.dynamic.module.spi.DynamicFrameworkHolder;
import com.alipay.sofa.dynamic.module.spi.command.CommandChain;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.framework.DynamicFrameworkConfiguration;
import com.alipay.sofa.dynamic.module.spi.framework.DynamicFrameworkInternal;
import com.alipay.sofa.dynamic.module.spi.module.ModuleConstants;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeContext;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.service.PluginServiceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dynamic module framework of one host application. It keeps the installed modules by name and
 * version, with one active version per name, and turns command requests into installed, checked,
 * switched and uninstalled modules through its command chain.
 */
public class StandardDynamicFramework implements DynamicFrameworkInternal,
                                     DynamicFrameworkConfiguration {

    private final String                                          hostAppName;

    private final ClassLoader                                     hostAppClassloader;

    private final PluginServiceManager                            pluginServiceManager;

    /**
     * Module name to version to manager. registerModuleRuntimeManager creates the inner maps on
     * demand, and a name is dropped once its last version is unregistered.
     */
    private final Map<String, Map<String, ModuleRuntimeManager>> modules        = new ConcurrentHashMap<String, Map<String, ModuleRuntimeManager>>();

    /**
     * Module name to its one active version. switchModuleVersion sets it, and it is cleared when
     * that version is unregistered.
     */
    private final Map<String, String>                             activeVersions = new ConcurrentHashMap<String, String>();

    private final CommandChain                                    commandChain;

    /**
     * Replaced as a whole in start and volatile, so every thread sees the new map. Before start it
     * is the immutable empty map.
     */
    private volatile Map<String, String>                          configurations = Collections
                                                                                     .emptyMap();

    public StandardDynamicFramework(String hostAppName, ClassLoader hostAppClassloader,
                                    PluginServiceManager pluginServiceManager) {
        this.hostAppName = hostAppName;
        this.hostAppClassloader = hostAppClassloader;
        this.pluginServiceManager = pluginServiceManager;
        // The four commands are handed to the chain in this order; StandardCommandChain decides
        // which command handles a request.
        this.commandChain = new StandardCommandChain(new InstallCommand(this),
            new UninstallCommand(this), new CheckCommand(this), new SwitchCommand(this));
    }

    /**
     * Runs one command request through the command chain.
     */
    public CommandResponse execute(CommandRequest request) {
        DynamicLogger.commandInfo(">>> Command received: " + request.getRequest());
        // A fresh response object per request collects the chain's result, which is logged once
        // the chain returns.
        CommandResponse response = commandChain.process(request, new CommandResponse());
        DynamicLogger.commandInfo(">>> Command " + request.getCommandType() + " " + response);
        return response;
    }

    public PluginServiceManager getPluginServiceManager() {
        return pluginServiceManager;
    }

    @Override
    public void start(Map<String, String> configurations) {
        // Copied, so later changes to the caller's map don't show here; a null argument makes the
        // HashMap constructor throw NullPointerException.
        this.configurations = new HashMap<String, String>(configurations);
        // Published only after configurations is set, so code that reaches the framework through
        // the holder finds the configuration in place.
        DynamicFrameworkHolder.setDynamicFramework(this);
    }

    /**
     * Uninstalls every module, then leaves the holder.
     */
    @Override
    public void stop() {
        // Loops over sorted copies, so uninstall commands that unregister modules and remove map
        // entries don't disturb the iteration.
        for (String moduleName : getAllModuleName()) {
            for (String version : getAllVersionByModuleName(moduleName)) {
                execute(CommandRequest.createUninstallCommandRequest(moduleName, version));
            }
        }
        // Clears the static holder only if no other framework has replaced this one in the
        // meantime.
        if (DynamicFrameworkHolder.dynamicFramework == this) {
            DynamicFrameworkHolder.setDynamicFramework(null);
        }
    }

    @Override
    public boolean registerModuleRuntimeManager(ModuleRuntimeManager moduleRuntimeManager) {
        Map<String, ModuleRuntimeManager> versions = modules.get(moduleRuntimeManager
            .getModuleName());
        // If two threads register the first version of a name at once, putIfAbsent keeps a single
        // inner map and the thread that lost takes the existing one.
        if (versions == null) {
            versions = new ConcurrentHashMap<String, ModuleRuntimeManager>();
            Map<String, ModuleRuntimeManager> existing = modules.putIfAbsent(
                moduleRuntimeManager.getModuleName(), versions);
            if (existing != null) {
                versions = existing;
            }
        }
        // Returns false and replaces nothing when that name and version are already registered.
        return versions.putIfAbsent(moduleRuntimeManager.getModuleVersion(), moduleRuntimeManager) == null;
    }

    @Override
    public boolean unregisterModuleRuntimeManager(ModuleRuntimeManager moduleRuntimeManager) {
        String name = moduleRuntimeManager.getModuleName();
        Map<String, ModuleRuntimeManager> versions = modules.get(name);
        // Returns false, changing nothing, when the name or the version is not registered.
        if (versions == null || versions.remove(moduleRuntimeManager.getModuleVersion()) == null) {
            return false;
        }
        // Unregistering the active version leaves the name with no active version; no other
        // version is promoted.
        if (moduleRuntimeManager.getModuleVersion().equals(activeVersions.get(name))) {
            activeVersions.remove(name);
        }
        // Drops the name with its last version, so getAllModuleName no longer lists it.
        if (versions.isEmpty()) {
            modules.remove(name);
        }
        return true;
    }

    @Override
    public boolean switchModuleVersion(ModuleRuntimeManager oldManager,
                                       ModuleRuntimeManager newManager) {
        // The new manager must be the very instance registered under its name and version, as an
        // identity check.
        if (getModuleRuntimeManager(newManager.getModuleName(), newManager.getModuleVersion()) != newManager) {
            return false;
        }
        // With an old manager, the switch proceeds only if that manager's version is the active
        // one; a null old manager allows a first activation. Example: active 1.0, old 1.0 and new
        // 2.0 make 2.0 active; an old manager of 0.9 returns false.
        if (oldManager != null
            && !oldManager.getModuleVersion().equals(activeVersions.get(oldManager.getModuleName()))) {
            return false;
        }
        // Records only the active version and leaves the modules' states untouched.
        activeVersions.put(newManager.getModuleName(), newManager.getModuleVersion());
        return true;
    }

    @Override
    public String getModuleRootArea() {
        // Falls back to the default base path when unset, then strips a leading FILE_PROTOCOL
        // prefix so that a plain path is returned.
        String rootArea = getConfig(DYNAMIC_MODULE_ROOT_AREA);
        if (rootArea == null) {
            rootArea = ModuleConstants.DYNAMIC_MODULE_BASE_PATH_DEFAULT;
        }
        return rootArea.startsWith(ModuleConstants.FILE_PROTOCOL) ? rootArea
            .substring(ModuleConstants.FILE_PROTOCOL.length()) : rootArea;
    }

    @Override
    public DynamicFrameworkConfiguration getDynamicFrameworkConfiguration() {
        return this;
    }

    @Override
    public String getConfig(String key) {
        return configurations.get(key);
    }

    @Override
    public Map<String, String> getAllConfigs() {
        // Returns the stored map itself rather than a copy.
        return configurations;
    }

    @Override
    public ModuleRuntimeContext getModuleRuntimeContext(String runtimeKey, String version) {
        ModuleRuntimeManager manager = getModuleRuntimeManager(runtimeKey, version);
        return manager == null ? null : manager.getModuleRuntimeContext();
    }

    @Override
    public ModuleRuntimeManager getModuleRuntimeManager(String runtimeKey, String version) {
        Map<String, ModuleRuntimeManager> versions = modules.get(runtimeKey);
        // A null version, such as a name without an active version, returns null before the
        // lookup, because ConcurrentHashMap.get throws on a null key.
        return versions == null || version == null ? null : versions.get(version);
    }

    @Override
    public ModuleRuntimeManager getActiveModuleRuntimeManager(String runtimeKey) {
        // Null when the name has no active version or its recorded active version is no longer
        // registered.
        return getModuleRuntimeManager(runtimeKey, activeVersions.get(runtimeKey));
    }

    @Override
    public ModuleType getModuleType(String runtimeKey, String version) {
        ModuleRuntimeManager manager = getModuleRuntimeManager(runtimeKey, version);
        return manager == null ? null : manager.getModuleType();
    }

    @Override
    public ModuleState getModuleState(String runtimeKey, String version) {
        ModuleRuntimeManager manager = getModuleRuntimeManager(runtimeKey, version);
        // An unknown name or version reports UNREGISTERED instead of null.
        return manager == null ? ModuleState.UNREGISTERED : manager.getModuleState();
    }

    @Override
    public boolean isModuleActive(String runtimeKey, String version) {
        // Both conditions must hold: the version must be the recorded active one and its manager
        // must report ACTIVATED, so a version that was switched to but not yet activated returns
        // false.
        return version != null && version.equals(activeVersions.get(runtimeKey))
               && getModuleState(runtimeKey, version) == ModuleState.ACTIVATED;
    }

    @Override
    public Set<String> getAllModuleName() {
        // Returns a sorted copy that is not affected by later registrations.
        return new TreeSet<String>(modules.keySet());
    }

    @Override
    public Set<String> getAllVersionByModuleName(String moduleName) {
        Map<String, ModuleRuntimeManager> versions = modules.get(moduleName);
        // Returns an empty set for an unknown name and otherwise a sorted copy of its versions.
        return versions == null ? Collections.<String> emptySet() : new TreeSet<String>(
            versions.keySet());
    }

    @Override
    public String getHostAppName() {
        return hostAppName;
    }

    @Override
    public Map<String, String> getHostAppConfiguration() {
        // Returns the same map as getAllConfigs, so host configuration and framework configuration
        // are one and the same.
        return getAllConfigs();
    }

    @Override
    public ClassLoader getHostAppClassloader() {
        return hostAppClassloader;
    }
}
