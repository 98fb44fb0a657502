/* Stand-in for the tair cache client, which no registry serves. Instead of talking to a tair
   cluster it keeps the data of each namespace in this process, with the client's rules: versions
   (0 = unchecked, else must match; each put adds one), expiry in seconds (0 = never), modify
   dates (an older date than the stored one is a version error) and counters. */
package com.taobao.tair.impl;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultTairManager implements TairManager {

    private static class Item {
        Object key;
        Object value;
        int    version;
        long   expireAt;
        long   modifyTime;
    }

    private final Map<Integer, Map<Object, Item>> namespaces = new ConcurrentHashMap<Integer, Map<Object, Item>>();

    private String                                groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Result<DataEntry> get(int namespace, Object key) {
        return get(namespace, key, 0);
    }

    /**
     * A positive expire also renews the entry's expiry.
     */
    public synchronized Result<DataEntry> get(int namespace, Object key, int expire) {
        Item item = area(namespace).get(id(key));
        if (item == null) {
            return new Result<DataEntry>(ResultCode.SUCCESS, null);
        }
        if (expired(item)) {
            area(namespace).remove(id(key));
            return new Result<DataEntry>(ResultCode.DATAEXPIRED);
        }
        if (expire > 0) {
            item.expireAt = expireAt(expire);
        }
        return new Result<DataEntry>(ResultCode.SUCCESS, new DataEntry(item.key, item.value,
            item.version));
    }

    public Result<DataEntry> getModifyDate(int namespace, Object key, int expire) {
        return get(namespace, key, expire);
    }

    /**
     * Entries of the keys found; PARTSUCC when only some are.
     */
    public Result<List<DataEntry>> mget(int namespace, List<Object> keys) {
        List<DataEntry> entries = new ArrayList<DataEntry>();
        for (Object key : keys) {
            Result<DataEntry> result = get(namespace, key);
            if (result.getValue() != null) {
                entries.add(result.getValue());
            }
        }
        boolean part = !entries.isEmpty() && entries.size() < keys.size();
        return new Result<List<DataEntry>>(part ? ResultCode.PARTSUCC : ResultCode.SUCCESS,
            entries);
    }

    public Result<List<DataEntry>> mgetModifyDate(int namespace, List<Object> keys) {
        return mget(namespace, keys);
    }

    public ResultCode put(int namespace, Object key, Object value, int version, int expire) {
        return putModifyDate(namespace, key, value, 0, version, expire);
    }

    public synchronized ResultCode putModifyDate(int namespace, Object key, Object value,
                                                 long modifyTime, int version, int expire) {
        if (key == null || value == null) {
            return ResultCode.INVALIDARG;
        }
        Item item = area(namespace).get(id(key));
        if (item != null && expired(item)) {
            item = null;
        }
        if (item != null
            && ((version != 0 && version != item.version) || modifyTime < item.modifyTime)) {
            return ResultCode.VERERROR;
        }
        Item next = new Item();
        next.key = key;
        next.value = value;
        next.version = item == null ? 1 : item.version + 1;
        next.expireAt = expireAt(expire);
        next.modifyTime = modifyTime;
        area(namespace).put(id(key), next);
        return ResultCode.SUCCESS;
    }

    public synchronized ResultCode delete(int namespace, Object key) {
        return area(namespace).remove(id(key)) == null ? ResultCode.DATANOTEXSITS
            : ResultCode.SUCCESS;
    }

    public Result<Integer> incr(int namespace, Object key, int value, int defaultValue,
                                int expire) {
        return add(namespace, key, value, defaultValue, expire);
    }

    public Result<Integer> decr(int namespace, Object key, int value, int defaultValue,
                                int expire) {
        return add(namespace, key, -value, defaultValue, expire);
    }

    /**
     * A missing counter starts at defaultValue; a value that is no counter is refused.
     */
    private synchronized Result<Integer> add(int namespace, Object key, int value,
                                             int defaultValue, int expire) {
        Result<DataEntry> current = get(namespace, key);
        int base = defaultValue;
        if (current.getValue() != null) {
            if (!(current.getValue().getValue() instanceof Integer)) {
                return new Result<Integer>(ResultCode.INVALIDARG);
            }
            base = (Integer) current.getValue().getValue();
        }
        Integer result = base + value;
        putModifyDate(namespace, key, result, 0, 0, expire);
        return new Result<Integer>(ResultCode.SUCCESS, result);
    }

    private Map<Object, Item> area(int namespace) {
        Map<Object, Item> area = namespaces.get(namespace);
        if (area == null) {
            area = new ConcurrentHashMap<Object, Item>();
            namespaces.put(namespace, area);
        }
        return area;
    }

    private static Object id(Object key) {
        return key instanceof byte[] ? ByteBuffer.wrap((byte[]) key) : key;
    }

    private static long expireAt(int expire) {
        return expire > 0 ? System.currentTimeMillis() + expire * 1000L : 0;
    }

    private static boolean expired(Item item) {
        return item.expireAt > 0 && item.expireAt <= System.currentTimeMillis();
    }
}
