/*
 * Runs one TairCacheManagerImpl, backed by a DefaultTairManager in group group_1 and namespace 7,
 * through plain, multi-key, versioned, date-guarded and counter writes, then checks that disabling
 * the cache turns writes into refusals.
 */
package com.alipay.sofa.platform.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.impl.DefaultTairManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The tair back end stores and reads through the tair client.
 */
public class TairCacheManagerImplTest {

    @Test
    public void storesAndReadsThroughTheTairClient() throws Exception {
        DefaultTairManager tairManager = new DefaultTairManager();
        tairManager.setGroupName("group_1");
        TairCacheManagerImpl cache = new TairCacheManagerImpl();
        cache.setTairManager(tairManager);
        cache.setConvertor(new XstreamConvertor());
        cache.setNamespace(7);
        cache.init();

        assertTrue(cache.putObject("order-1", "paid"));
        assertEquals("paid", cache.getObject("order-1"));
        // mget returns entries only for keys that were found, so the missing order-2 leaves a
        // single entry.
        List<DataEntry> entries = cache.mgetObject(Arrays.asList("order-1", "order-2"));
        assertEquals(1, entries.size());
        assertEquals("order-1", entries.get(0).getKey());
        assertEquals("paid", entries.get(0).getValue());

        Result<DataEntry> versioned = cache.getObjectWithVersionInfo("order-1");
        assertEquals("paid", versioned.getValue().getValue());
        // A version other than the stored one is refused with VERERROR, while the stored version
        // itself is accepted.
        assertEquals(ResultCode.VERERROR, cache.putObjectExpireResultCode("order-1", "refunded",
            versioned.getValue().getVersion() + 1, 0));
        assertEquals(ResultCode.SUCCESS, cache.putObjectExpireResultCode("order-1", "refunded",
            versioned.getValue().getVersion(), 0));
        assertEquals("refunded", cache.getObjectException("order-1"));

        assertEquals(ResultCode.SUCCESS, cache.putObjectModifyDate("order-3", "new", 200L));
        // A modify date older than the stored one, 100 against 200, is refused, so the value stays
        // "new".
        assertEquals(ResultCode.VERERROR, cache.putObjectModifyDate("order-3", "old", 100L));
        assertEquals("new", cache.getModifyObject("order-3", 0));

        // hits does not exist yet, so it starts from the default 10 and 5 is added, giving 15; the
        // decrement then takes it to 13, and its default of 0 goes unused.
        assertEquals(Integer.valueOf(15), cache.incr("hits", 5, 10, 0).getValue());
        assertEquals(Integer.valueOf(13), cache.decr("hits", 2, 0, 0).getValue());

        assertTrue(cache.removeObject("order-1"));
        assertNull(cache.getObject("order-1"));
        assertEquals("group_1", cache.getGroupName());

        cache.setCacheEnabled(false);
        assertFalse(cache.putObject("order-4", "x"));
        // Once disabled, incr answers with INVALIDARG in the result code instead of a value.
        assertEquals(ResultCode.INVALIDARG, cache.incr("hits", 1, 0, 0).getRc());
    }
}
