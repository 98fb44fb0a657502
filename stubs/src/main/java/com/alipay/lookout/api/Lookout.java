/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

public class Lookout {
    private static final Registry REGISTRY = new Registry();

    public static Registry registry() {
        return REGISTRY;
    }
}
