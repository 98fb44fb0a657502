/*
 * Lists the module commands with their lowercase wire names and resolves a name to its constant
 * through a table built from values() at class initialisation. Input is lowercased first, so
 * "Install" matches INSTALL; null, empty or unknown names give INVALID.
 */
package com.alipay.sofa.dynamic.module.spi.command;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Module Command Type
 */
public enum CommandType {
    INSTALL("install"),
    UNINSTALL("uninstall"),
    CHECK("check"),
    SWITCH("switch"),
    INVALID("invalid command");

    private final String commandType;

    CommandType(String commandType) {
        this.commandType = commandType;
    }

    static private Map<String, CommandType> commandTypeMap = new HashMap<>();

    static {
        for (CommandType type : CommandType.values()) {
            commandTypeMap.put(type.commandType, type);
        }
    }

    /**
     * Returns the wire name, which CommandRequest's factories store as the command parameter.
     */
    public String toString() {
        return this.commandType;
    }

    public static CommandType getCommandType(String str) {
        if (Strings.isNullOrEmpty(str) || commandTypeMap.get(str.toLowerCase()) == null) {
            return INVALID;
        }
        return commandTypeMap.get(str.toLowerCase());
    }

}
