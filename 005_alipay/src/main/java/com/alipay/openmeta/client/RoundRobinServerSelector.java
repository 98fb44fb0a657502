/*
 * Hands out servers in turn from one shared atomic counter that starts at a random value below
 * 1024, so separate selectors tend to begin at different servers.
 */
package com.alipay.openmeta.client;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class RoundRobinServerSelector implements ServerSelector {

    private final AtomicLong selectFactor = new AtomicLong(new Random().nextInt(1024));

    @Override
    public String select(List<String> servers) {
        if (servers == null || servers.size() == 0) {
            return null;
        }
        // The counter is taken modulo the current list size on every call, so a list that grows or
        // shrinks still yields a valid index; e.g. counter 7 with 3 servers picks index 1.
        int index = (int) (selectFactor.getAndIncrement() % servers.size());
        return servers.get(index);
    }
}
