/*
 * Checks all four TDBMHashStrategy implementations over a three-server list, then checks how
 * ConsistentHashBaseServerStrategy reassigns keys when a fourth server joins.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sofa.platform.cache.conf.EnvParameterParser;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;

import java.util.List;

import org.junit.Test;

/**
 * Each routing strategy sends every key to a server of the list and uses all of them; the ring
 * keeps most keys in place when a server is added.
 */
public class HashStrategiesTest {

    @Test
    public void keysSpreadOverAllServers() {
        List<TDBMServerConfig> three = EnvParameterParser.parse("127.0.0.1:1,127.0.0.1:2,127.0.0.1:3");
        TDBMHashStrategy[] strategies = { new DefaultHashStrategy(), new ShaHashStrategy(),
                new ConsistentHashStrategy(), new ConsistentHashBaseServerStrategy() };
        for (TDBMHashStrategy strategy : strategies) {
            strategy.setCurServer(3, three);
            int[] hits = new int[3];
            for (int i = 0; i < 300; i++) {
                // getServerIndex must return 0 to 2 here, or the array access fails the test.
                hits[strategy.getServerIndex("key-" + i)]++;
            }
            for (int hit : hits) {
                // Each server needs more than 30 of the 300 keys, a tenth; an even spread would
                // give each 100.
                assertTrue(strategy.getClass().getSimpleName(), hit > 30);
            }
        }

        ConsistentHashBaseServerStrategy ring = new ConsistentHashBaseServerStrategy();
        ring.setCurServer(3, three);
        int[] before = new int[300];
        for (int i = 0; i < 300; i++) {
            before[i] = ring.getServerIndex("key-" + i);
        }
        ring.setCurServer(4, EnvParameterParser.parse("127.0.0.1:1,127.0.0.1:2,127.0.0.1:3,127.0.0.1:4"));
        int moved = 0;
        for (int i = 0; i < 300; i++) {
            int now = ring.getServerIndex("key-" + i);
            if (now != before[i]) {
                // A key that moves may only move to the new server, index 3.
                assertEquals(3, now);
                moved++;
            }
        }
        // Fewer than 150 of the 300 keys may move; an ideal ring would move about a quarter, 75.
        assertTrue(moved > 0 && moved < 150);
    }
}
