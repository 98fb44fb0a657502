/*
 * Stores verification results keyed by token in a concurrent map. Each stored entry gets one
 * removal task on a one-thread executor; the task is given this cache and the token so it can call
 * remove.
 */
package com.alipay.sofa.rpc.cache;

import com.alipay.sofa.rpc.config.DrmProviderAuthIdentityConfig;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.mist.AuthIdentity;
import com.alipay.sofa.rpc.schedule.ProviderAuthIdentityScheduler;
import com.alipay.sofa.rpc.utils.SofaScheduledExecutorService;
import com.alipay.sofa.rpc.utils.TimeUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务端缓存的凭证校验结果：成功的结果保留到凭证过期，失败的保留 failBufferTime，出错的保留 errorBufferTime（毫秒），
 * 最多 totalBufferCount 条
 */
public class ProviderAuthIdentityCache {

    private final Map<String, AuthIdentity>     cache = new ConcurrentHashMap<String, AuthIdentity>();

    private final DrmProviderAuthIdentityConfig config;

    private final SofaScheduledExecutorService  scheduledExecutorService;

    public ProviderAuthIdentityCache(DrmProviderAuthIdentityConfig config) {
        this.config = config;
        this.scheduledExecutorService = new SofaScheduledExecutorService(1,
            config.getBufferScheduledMaxQueueSize(), "ProviderAuthIdentityCache");
    }

    public AuthIdentity getAuthIdentity(String token) {
        return token == null ? null : cache.get(token);
    }

    public void storeAuthIdentity(String token, AuthIdentity authIdentity) {
        // Once the map holds totalBufferCount entries, new results are not stored; existing
        // entries are not evicted early.
        if (token == null || authIdentity == null || cache.size() >= config.getTotalBufferCount()) {
            return;
        }
        long keepMillis;
        if (authIdentity.getStatus() == HttpIdentifyStatusEnum.SUCCESS) {
            // A successful result without claims has no expiry to keep it by, so it is not cached.
            if (authIdentity.getJwtSvid() == null || authIdentity.getJwtSvid().getClaims() == null) {
                return;
            }
            // The claims exp is in seconds. Example: an exp 300 s ahead keeps the entry for 300000
            // ms.
            keepMillis = (authIdentity.getJwtSvid().getClaims().getExp() - TimeUtils.getCurrentTimeSeconds()) * 1000;
        } else if (authIdentity.getStatus() == HttpIdentifyStatusEnum.FAIL) {
            keepMillis = config.getFailBufferTime();
        } else {
            keepMillis = config.getErrorBufferTime();
        }
        // An already expired token, or a zero or negative configured time, leaves the result
        // uncached.
        if (keepMillis <= 0) {
            return;
        }
        cache.put(token, authIdentity);
        // Storing the same token again puts the newer result and schedules another removal. The
        // earlier task still fires and removes the entry at its own time.
        scheduledExecutorService.schedule(new ProviderAuthIdentityScheduler(token, this), keepMillis);
    }

    public void remove(String token) {
        if (token != null) {
            cache.remove(token);
        }
    }
}
