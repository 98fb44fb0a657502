/*
 * DRM resource holding the middleware global switches, each starting from an InitValueContainer
 * default. Each setter first copies the new value into SwitchResourceHolder under a
 * SwitchConstants key and then updates its field. SwitchResourceManager reads those holder entries
 * and falls back to the same defaults while a key is absent. Two setters have side effects: the
 * serialize blacklist rebuilds NameBlackListFilterManager, and the JDK blacklist installs a JDK
 * filter only while its switch is on.
 */
package com.alipay.sofa.middleware.switcher.drm;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;
import com.alipay.hessian.NameBlackListFilterManager;
import com.alipay.sofa.middleware.jdk.UpdateJdkBlackListUtil;
import com.alipay.sofa.middleware.switcher.constants.InitValueContainer;
import com.alipay.sofa.middleware.switcher.constants.SwitchConstants;
import com.alipay.sofa.middleware.switcher.holder.SwitchResourceHolder;

import java.util.ArrayList;
import java.util.List;

@DResource(id = "com.alipay.sofa.middleware.switcher.drm.GlobalSwitchResource", description = "中间件全局切换开关")
public class GlobalSwitchResource extends AbstractSwitchResource {

    public GlobalSwitchResource(String appName) {
        super(appName);
    }

    /**
     * Field initializers assign directly and bypass the setters, so the holder has no entry for a
     * key until its setter first runs; the manager's getters cover that gap with the same
     * defaults.
     */
    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private boolean enableGlobalCrc                    = InitValueContainer.enableCrc;

    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String  serializeBlackListStr              = InitValueContainer.initBlackListStr();

    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private boolean enableGlobalSerializeBlackList     = InitValueContainer.enableBlack;

    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private boolean enableLoadTestIsland               = InitValueContainer.enableLoadTestIsland;

    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String loadTestIslandMode                  = InitValueContainer.loadTestIslandMode;

    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private int loadTestIslandQueueSize                = InitValueContainer.loadTestIslandQueueSize;

    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private boolean enableJdkSerializeBlackList        = InitValueContainer.enableJdkSerializeBlackList;

    /**
     * Has no initializer, so it starts null. Passing null to the setter removes the holder key
     * instead of storing it.
     */
    @DAttribute(globalScope = SwitchConstants.GLOBAL_SCOPE, policy = DrmPolicyEnum.ROUTE_CLIENT)
    private String jdkSerializeBlackList;

    public boolean isEnableGlobalCrc() {
        return enableGlobalCrc;
    }

    public void setEnableGlobalCrc(boolean enableGlobalCrc) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.ENABLE_GLOBAL_CRC, enableGlobalCrc);
        this.enableGlobalCrc = enableGlobalCrc;
    }

    public boolean isEnableGlobalSerializeBlackList() {
        return enableGlobalSerializeBlackList;
    }

    public void setEnableGlobalSerializeBlackList(boolean enableGlobalSerializeBlackList) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.ENABLE_GLOBAL_BLACK,
            enableGlobalSerializeBlackList);
        this.enableGlobalSerializeBlackList = enableGlobalSerializeBlackList;
    }

    public String getSerializeBlackListStr() {
        return serializeBlackListStr;
    }

    /**
     * Splits on commas without trimming: "a, b" gives "a" and " b", and "a,,b" keeps an empty
     * middle entry. Null or empty gives an empty list, which is still stored, so the manager then
     * returns it instead of the default.
     */
    public void setSerializeBlackListStr(String serializeBlackListStr) {
        List<String> stringList = new ArrayList<String>();
        if (serializeBlackListStr != null && !"".equalsIgnoreCase(serializeBlackListStr)) {
            String[] blackArray = serializeBlackListStr.split(",");
            for (String str : blackArray) {
                stringList.add(str);
            }
        }

        // The same list object goes to the holder and to the filter manager, while the field keeps
        // the raw string for the getter.
        SwitchResourceHolder.setSwitchProp(SwitchConstants.SERIALIZE_BLACK_LIST, stringList);
        NameBlackListFilterManager.rebuildBlackList(stringList);

        this.serializeBlackListStr = serializeBlackListStr;
    }

    public boolean isEnableLoadTestIsland() {
        return enableLoadTestIsland;
    }

    public void setEnableLoadTestIsland(boolean enableLoadTestIsland) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.ENABLE_LOAD_TEST_ISLAND, enableLoadTestIsland);
        this.enableLoadTestIsland = enableLoadTestIsland;
    }

    public String getLoadTestIslandMode() {
        return loadTestIslandMode;
    }

    public void setLoadTestIslandMode(String loadTestIslandMode) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.LOAD_TEST_ISLAND_MODE, loadTestIslandMode);
        this.loadTestIslandMode = loadTestIslandMode;
    }

    public boolean isEnableJdkSerializeBlackList() {
        return enableJdkSerializeBlackList;
    }

    public void setEnableJdkSerializeBlackList(boolean enableJdkSerializeBlackList) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.ENABLE_JDK_SERIALIZE_BLACK_LIST, enableJdkSerializeBlackList);
        this.enableJdkSerializeBlackList = enableJdkSerializeBlackList;
    }

    public String getJdkSerializeBlackList() {
        return jdkSerializeBlackList;
    }

    public void setJdkSerializeBlackList(String jdkSerializeBlackList) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.JDK_SERIALIZE_BLACK_LIST, jdkSerializeBlackList);
        // The order of pushes matters here. A list that arrives while the switch is off is only
        // recorded, and turning the switch on later does not apply it, because that setter only
        // stores the flag.
        if (this.enableJdkSerializeBlackList) {
            // fixBlackList catches every Throwable itself, so this step never throws out of the
            // setter.
            UpdateJdkBlackListUtil.fixBlackList(jdkSerializeBlackList);
        }
        this.jdkSerializeBlackList = jdkSerializeBlackList;
    }

    public int getLoadTestIslandQueueSize() {
        return loadTestIslandQueueSize;
    }

    /**
     * The int is boxed to Integer in the holder, which is the type fetchLoadTestIslandQueueSize
     * casts back to.
     */
    public void setLoadTestIslandQueueSize(int loadTestIslandQueueSize) {
        SwitchResourceHolder.setSwitchProp(SwitchConstants.LOAD_TEST_ISLAND_QUEUE_SIZE, loadTestIslandQueueSize);
        this.loadTestIslandQueueSize = loadTestIslandQueueSize;
    }
}
