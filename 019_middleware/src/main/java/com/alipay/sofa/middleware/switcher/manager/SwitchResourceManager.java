/*
 * Static entry point for switch values. init creates at most one GlobalSwitchResource, keyed by
 * its class name, and registers every stored resource with DRM. The static getters read the latest
 * values that resource's setters put in SwitchResourceHolder. Each getter returns the holder entry
 * when present and otherwise the matching InitValueContainer default, so reads work before init or
 * before any push.
 */
package com.alipay.sofa.middleware.switcher.manager;

import com.alipay.sofa.middleware.switcher.constants.InitValueContainer;
import com.alipay.sofa.middleware.switcher.constants.SwitchConstants;
import com.alipay.sofa.middleware.switcher.drm.AbstractSwitchResource;
import com.alipay.sofa.middleware.switcher.drm.GlobalSwitchResource;
import com.alipay.sofa.middleware.switcher.holder.SwitchResourceHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchResourceManager {

    final static Map<String, AbstractSwitchResource> switchResources  = new HashMap<String, AbstractSwitchResource>(
                                                                          10);

    /**
     * Only the first call creates the resource. A later init with another appName keeps the first
     * instance and its stored name, yet still registers it again under the new name, because the
     * loop below covers all stored resources.
     */
    private static void constructResources(String appName) {
        String key = GlobalSwitchResource.class.getName();
        if (!switchResources.containsKey(key)) {
            GlobalSwitchResource value = new GlobalSwitchResource(appName);
            switchResources.put(key, value);
        }
    }

    public static void init(String appName) {
        constructResources(appName);
        for (AbstractSwitchResource switchResource : switchResources.values()) {
            switchResource.init(appName);
        }
    }

    public static boolean isEnableGlobalCrc() {
        Object switchProp = SwitchResourceHolder.getSwitchProp(SwitchConstants.ENABLE_GLOBAL_CRC);
        return switchProp != null ? (Boolean) switchProp : InitValueContainer.enableCrc;
    }

    public static List<String> serializeBlackList() {
        Object switchProp = SwitchResourceHolder
            .getSwitchProp(SwitchConstants.SERIALIZE_BLACK_LIST);
        // The unchecked cast takes whatever list setSerializeBlackListStr built, possibly empty;
        // the default appears only while the key was never set.
        return switchProp != null ? (List<String>) switchProp : InitValueContainer.blackList;
    }

    public static boolean isEnableGlobalBlack() {
        Object switchProp = SwitchResourceHolder.getSwitchProp(SwitchConstants.ENABLE_GLOBAL_BLACK);
        return switchProp != null ? (Boolean) switchProp : InitValueContainer.enableBlack;
    }

    public static boolean isEnableLoadTestIsland() {
        Object switchProp = SwitchResourceHolder.getSwitchProp(SwitchConstants.ENABLE_LOAD_TEST_ISLAND);
        return switchProp != null ? (Boolean) switchProp : InitValueContainer.enableLoadTestIsland;
    }

    public static String fetchLoadTestIslandMode() {
        Object switchProp = SwitchResourceHolder.getSwitchProp(SwitchConstants.LOAD_TEST_ISLAND_MODE);
        return switchProp != null ? (String) switchProp : InitValueContainer.loadTestIslandMode;
    }

    public static int fetchLoadTestIslandQueueSize() {
        Object switchProp = SwitchResourceHolder.getSwitchProp(SwitchConstants.LOAD_TEST_ISLAND_QUEUE_SIZE);
        // Set by setLoadTestIslandQueueSize, which stores a boxed Integer, so this cast matches
        // the stored value.
        return switchProp != null ? (Integer) switchProp : InitValueContainer.loadTestIslandQueueSize;
    }

    /**
     * Returns the live map, so callers see and can change the registered resources.
     */
    public static Map<String, AbstractSwitchResource> getSwitchResources() {
        return switchResources;
    }
}
