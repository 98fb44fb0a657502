/*
 * Carries one module command: the raw query string, the parsed parameter map and optional module
 * configs. The CommandType is derived from the "command" parameter once, at construction. Static
 * factories build install, uninstall, check and switch requests by filling an insertion-ordered
 * map, then rendering it as a "key=value&..." raw string. Accessors read and write the stored map
 * itself, so changes reach the caller's map and its mutability rules apply.
 */
package com.alipay.sofa.dynamic.module.spi.command;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Raw command request
 */
public class CommandRequest {

    // --------------------- Command Parameters ---------------------
    public static final String COMMAND       = "command";

    public static final String MODULE_URL    = "moduleUrl";

    public static final String MODULE_NAME   = "moduleName";

    public static final String MODULE_VERSION  = "moduleVersion";

    public static final String MODULE_ENV     = "moduleEnv";

    public static final String BUNDLED_IN_APP = "bundledInApp";

    public static final String MODULE_ACTIVE   = "active";

    /**
     * Used as the raw request whenever the given string is null or empty, including the ""
     * produced for an empty parameter map.
     */
    public static final String DEFAULT_REQUEST = "[command-query] is parsed null.";

    // Raw command string
    private        String             request;

    /**
     * Set only by the constructor or setCommandType; later changes to the "command" parameter do
     * not update it.
     */
    private        CommandType        commandType;

    // Parsed parameter
    private        Map<String, String> parameters = new HashMap<>();

    // If exists module configs
    private Map<String, String> moduleConfigs;

    /**
     * Module configs default to an immutable empty map.
     */
    public CommandRequest(String request,
                          Map<String, String> parameters) {
        this(request, parameters, Collections.<String, String>emptyMap());
    }

    public CommandRequest(String request, Map<String, String> parameters, Map<String, String> configs) {
        this.request = Strings.isNullOrEmpty(request) ? DEFAULT_REQUEST : request;
        // Stored by reference, not copied. A null map throws NullPointerException on the lookup
        // that follows.
        this.parameters = parameters;
        // A missing or unrecognised command value yields INVALID rather than null.
        this.commandType = CommandType.getCommandType(parameters.get(COMMAND));
        this.moduleConfigs = configs;
    }

    public Map<String, String> getModuleConfigs() {
        return moduleConfigs;
    }

    public void setModuleConfigs(Map<String, String> moduleConfigs) {
        this.moduleConfigs = moduleConfigs;
    }

    public CommandRequest setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
        return this;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public CommandRequest setCommandType(CommandType commandType) {
        this.commandType = commandType;
        return this;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public String getParameter(String param) {
        return this.parameters.get(param);
    }

    public void setParameter(String param, String value) {
        // Writes into the stored map, so an unmodifiable map throws UnsupportedOperationException.
        // Setting COMMAND here does not change commandType.
        this.parameters.put(param, value);
    }

    public CommandRequest setRequest(String request) {
        this.request = request;
        return this;
    }

    public String getRequest() {
        return request;
    }

    public String getModuleVersion() {
        return parameters.get(MODULE_VERSION);
    }

    public String getModuleEnv() {
        return parameters.get(MODULE_ENV);
    }

    public String getModuleName() {
        return parameters.get(MODULE_NAME);
    }

    public String getModuleUrl() {
        return parameters.get(MODULE_URL);
    }

    public void setModuleUrl(String url) {
        parameters.put(MODULE_URL, url);
    }

    public void setModuleName(String name) {
        parameters.put(MODULE_NAME, name);
    }

    public boolean isBundledInApp() {
        // Only the exact string "true" counts; an absent key or "TRUE" gives false.
        return "true".equals(parameters.get(BUNDLED_IN_APP));
    }

    public boolean isActive() {
        // Defaults to active: the result is false only for the exact string "false", so an absent
        // key or "FALSE" both give true.
        return !"false".equals(parameters.get(MODULE_ACTIVE));
    }

    public static CommandRequest createCommandRequest(String request,
                                                      Map<String, String> parameters) {
        return createCommandRequest(request, parameters, Collections.<String, String>emptyMap());
    }

    public static CommandRequest createCommandRequest(String request,
            Map<String, String> parameters, Map<String, String> moduleConfigs) {

        return new CommandRequest(request, parameters, moduleConfigs);
    }

    /**
     * Booleans are stored via String.valueOf as "true" or "false", the exact forms isBundledInApp
     * and isActive test for.
     */
    public static CommandRequest createInstallCommandRequest(String modulePath,
            String moduleName, String moduleVersion, String moduleEnv, Map<String, String> moduleConfigs, boolean bundledInApp, boolean moduleActive) {

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(CommandRequest.COMMAND, CommandType.INSTALL.toString());
        parameters.put(CommandRequest.MODULE_URL, modulePath);
        parameters.put(CommandRequest.MODULE_NAME, moduleName);
        parameters.put(CommandRequest.MODULE_VERSION, moduleVersion);
        parameters.put(CommandRequest.MODULE_ENV, moduleEnv);
        parameters.put(CommandRequest.BUNDLED_IN_APP, String.valueOf(bundledInApp));
        parameters.put(CommandRequest.MODULE_ACTIVE, String.valueOf(moduleActive));

        // For example, ("/m.jar", "demo", "1.0", "dev", cfg, false, true) renders
        // "command=install&moduleUrl=/m.jar&moduleName=demo&moduleVersion=1.0&moduleEnv=dev&bundledInApp=false&active=true",
        // in insertion order.
        return createCommandRequest(getRequestFromParameters(parameters), parameters, moduleConfigs);
    }

    public static CommandRequest createUninstallCommandRequest(String moduleName, String moduleVersion) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(CommandRequest.COMMAND, CommandType.UNINSTALL.toString());
        parameters.put(CommandRequest.MODULE_NAME, moduleName);
        parameters.put(CommandRequest.MODULE_VERSION, moduleVersion);
        // The uninstall, check and switch factories carry only command, name and version, with no
        // module configs.
        return createCommandRequest(getRequestFromParameters(parameters), parameters);
    }

    public static CommandRequest createCheckCommandRequest(String moduleName, String moduleVersion) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(CommandRequest.COMMAND, CommandType.CHECK.toString());
        parameters.put(CommandRequest.MODULE_NAME, moduleName);
        parameters.put(CommandRequest.MODULE_VERSION, moduleVersion);
        return createCommandRequest(getRequestFromParameters(parameters), parameters);
    }

    public static CommandRequest createSwitchCommandRequest(String moduleName, String version) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put(CommandRequest.COMMAND, CommandType.SWITCH.toString());
        parameters.put(CommandRequest.MODULE_NAME, moduleName);
        parameters.put(CommandRequest.MODULE_VERSION, version);
        return createCommandRequest(getRequestFromParameters(parameters), parameters);
    }

    private static String getRequestFromParameters(Map<String, String> parameters) {
        // Returns "", which the constructor replaces with DEFAULT_REQUEST.
        if (parameters == null || parameters.size() == 0) {
            return "";
        }
        StringBuilder requestBuilder = new StringBuilder();
        for (String key : parameters.keySet()) {
            // Keys and values are appended as they are, with no encoding; a null value appears as
            // "null".
            requestBuilder.append(key).append("=").append(parameters.get(key)).append("&");
        }
        // Removes the trailing "&"; this is safe because the map has at least one entry here.
        requestBuilder.deleteCharAt(requestBuilder.length() - 1);
        return requestBuilder.toString();
    }

}
