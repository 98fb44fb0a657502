/*
 * Keeps one process-wide consumer identity token. getToken serves the cached identity until its
 * expiry second passes, then falls back to getAndRefreshToken. That method fetches from the
 * identity agent through the HTTP handler, stores the result in the cache and schedules the
 * scheduler task on a one-thread executor. The scheduler is built with this instance, the cache
 * and the config, and the config also receives this instance, so all three share state. Retry
 * counts, queue size and refresh timing come from the dynamic config registered in the
 * constructor.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.cache.ConsumerIdentityCache;
import com.alipay.sofa.rpc.config.DrmConsumerIdentityConfig;
import com.alipay.sofa.rpc.mist.MistHttpHandler;
import com.alipay.sofa.rpc.model.consumer.ConsumerIdentity;
import com.alipay.sofa.rpc.schedule.ConsumerIdentityScheduler;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.alipay.sofa.rpc.utils.SofaScheduledExecutorService;
import com.alipay.sofa.rpc.utils.TimeUtils;

import java.util.concurrent.ScheduledFuture;

/**
 * 消费者身份凭证的获取：从身份代理取得 jwt-svid 缓存起来，在其有效期的 tokenAliveTimePercentage 处（且至少提前
 * tokenMinAliveTimeBuffer 毫秒）定时刷新
 */
public class IdentityAcquire {

    private final DrmConsumerIdentityConfig    drmConsumerIdentityConfig = new DrmConsumerIdentityConfig();

    private final ConsumerIdentityCache        consumerIdentityCache     = new ConsumerIdentityCache();

    private final MistHttpHandler              mistHttpHandler           = new MistHttpHandler();

    private final SofaScheduledExecutorService scheduledExecutorService;

    private final ConsumerIdentityScheduler    scheduler;

    /**
     * Handle of the pending refresh. It is written only inside the synchronized getAndRefreshToken
     * and read there, so refreshes do not stack up.
     */
    private volatile ScheduledFuture<?>        refreshFuture;

    private IdentityAcquire() {
        DrmRegisterUtils.registerDrmResource(drmConsumerIdentityConfig);
        scheduledExecutorService = new SofaScheduledExecutorService(1,
            drmConsumerIdentityConfig.getTokenScheduledMaxQueueSize(), "ConsumerIdentityScheduler");
        scheduler = new ConsumerIdentityScheduler(consumerIdentityCache, this, drmConsumerIdentityConfig,
            scheduledExecutorService);
        drmConsumerIdentityConfig.setIdentityAcquire(this);
    }

    private static class SingletonClassInstance {
        /**
         * The holder class defers construction, and with it config registration and executor
         * creation, until the first getInstance call. Class initialization guarantees it happens
         * once.
         */
        private static final IdentityAcquire INSTANCE = new IdentityAcquire();
    }

    public static IdentityAcquire getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    public boolean isAcquireIdentity() {
        return drmConsumerIdentityConfig.isEnabledBoolean();
    }

    /**
     * The cached token while it is still valid, else a fresh one from the identity agent; null when none can be had.
     */
    public String getToken() {
        ConsumerIdentity identity = consumerIdentityCache.getIdentity();
        // Exp is in seconds and is compared with the current second, so an identity whose exp
        // equals the current second counts as expired.
        if (identity != null && identity.getExp() > TimeUtils.getCurrentTimeSeconds()) {
            return identity.getJwtSvid();
        }
        return getAndRefreshToken(drmConsumerIdentityConfig.getTokenGetErrorRetryMaxNum(), false);
    }

    /**
     * Fetches a token and plans its next refresh. A scheduled run always plans the next one; any other call only
     * when no refresh is pending.
     */
    public synchronized String getAndRefreshToken(int retryMaxNum, boolean isSchedule) {
        // A null result means no identity was obtained within the retries. The cache is then left
        // as it was and nothing is scheduled.
        ConsumerIdentity identity = mistHttpHandler.getEffectiveIdentityFromMist(retryMaxNum);
        if (identity == null) {
            return null;
        }
        consumerIdentityCache.setIdentity(identity);
        // A scheduled run must plan again because its own future is the one still running, so it
        // is not done yet. Other callers skip scheduling while a refresh is pending.
        if (isSchedule || refreshFuture == null || refreshFuture.isDone()) {
            long aliveMillis = identity.getExp() * 1000 - System.currentTimeMillis();
            // Example: an exp 600 s ahead gives aliveMillis 600000. With percentage 0.8 and buffer
            // 60000, the delay is min(480000, 540000) = 480000 ms.
            long delay = Math.min((long) (aliveMillis * drmConsumerIdentityConfig.getTokenAliveTimePercentage()),
                aliveMillis - drmConsumerIdentityConfig.getTokenMinAliveTimeBuffer());
            // A token already inside its buffer gives a negative delay, which is clamped to 0 so
            // the refresh runs at once.
            refreshFuture = scheduledExecutorService.schedule(scheduler, Math.max(delay, 0));
        }
        return identity.getJwtSvid();
    }
}
