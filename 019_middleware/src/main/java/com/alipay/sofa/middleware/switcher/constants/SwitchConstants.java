/*
 * Key names shared by the switch setters, which write values into SwitchResourceHolder, and the
 * manager getters, which read them back. GLOBAL_SCOPE is the DRM scope named by every attribute of
 * the global switch resource. Only the constant is referenced in the shown code, so a key's text
 * can differ from its constant's name.
 */
package com.alipay.sofa.middleware.switcher.constants;

public class SwitchConstants {

    public final static String GLOBAL_SCOPE           = "middlewareSwitch";

    // Middleware Switch System
    public final static String ENABLE_GLOBAL_CRC      = "enableGlobalCrc";
    public final static String ENABLE_GLOBAL_BLACK    = "enableGlobalBlack";
    public final static String SERIALIZE_BLACK_LIST   = "serializeBlackList";

    // Load-Test Island
    public final static String ENABLE_LOAD_TEST_ISLAND    = "enableLoadTestIsland";
    public final static String LOAD_TEST_ISLAND_MODE      = "fetchLoadTestIslandMode";
    public final static String LOAD_TEST_ISLAND_QUEUE_SIZE      = "loadTestIslandQueueSize";

    // JDK Serialize Blacklist
    public final static String ENABLE_JDK_SERIALIZE_BLACK_LIST      = "enableJdkSerializeBlackList";
    public final static String JDK_SERIALIZE_BLACK_LIST             = "jdkSerializeBlackList";
}
