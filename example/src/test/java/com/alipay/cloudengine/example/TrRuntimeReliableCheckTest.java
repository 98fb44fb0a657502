package com.alipay.cloudengine.example;

/**
 * The same check through the runtime's own service tag: the TR converter hook refuses
 * reliable="maybe" (a JVM of its own as well).
 */
public class TrRuntimeReliableCheckTest extends TrReliableCheckTest {

    @Override
    protected String[] reliableValues() {
        return new String[] { "true", "maybe" };
    }
}
