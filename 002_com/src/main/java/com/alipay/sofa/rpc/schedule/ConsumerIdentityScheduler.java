/*
 * Keeps the consumer's identity token current. Each run either clears the cached identity when
 * acquisition is off, or fetches and refreshes a token within the configured retry limit. When no
 * token comes back, the task schedules itself again after the configured error interval. Retries
 * therefore continue until a token is obtained or acquisition is switched off. Any error is logged
 * and ends that run without scheduling another.
 */
package com.alipay.sofa.rpc.schedule;

import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.cache.ConsumerIdentityCache;
import com.alipay.sofa.rpc.config.DrmConsumerIdentityConfig;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.utils.SofaScheduledExecutorService;
import com.google.common.base.Strings;

/**
 * 消费者身份凭证定时任务
 *
 * 
 */
public class ConsumerIdentityScheduler implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerIdentityScheduler.class);

    private final ConsumerIdentityCache consumerIdentityCache;

    private final IdentityAcquire identityAcquire;

    /**
     * The retry limit and retry interval are read from this config on every run, so each run uses
     * the current values.
     */
    private final DrmConsumerIdentityConfig drmConsumerIdentityConfig;

    private final SofaScheduledExecutorService scheduledExecutorService;

    public ConsumerIdentityScheduler(ConsumerIdentityCache consumerIdentityCache,
                                     IdentityAcquire identityAcquire,
                                     DrmConsumerIdentityConfig drmConsumerIdentityConfig,
                                     SofaScheduledExecutorService scheduledExecutorService) {
        this.consumerIdentityCache = consumerIdentityCache;
        this.identityAcquire = identityAcquire;
        this.drmConsumerIdentityConfig = drmConsumerIdentityConfig;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * 定时任务
     *
     */
    @Override
    public void run() {
        try {
            // 1.判断是否需要获取身份凭证
            if (!identityAcquire.isAcquireIdentity()) {
                // Clearing here means no earlier identity stays cached once acquisition is
                // switched off.
                consumerIdentityCache.clearIdentity();
                return;
            }
            // 2.获取和刷新token
            String token = identityAcquire.getAndRefreshToken(
                drmConsumerIdentityConfig.getTokenGetErrorRetryMaxNum(), true);
            if (Strings.isNullOrEmpty(token)) {
                // 如果token为空，间隔固定时间重新获取
                scheduledExecutorService.schedule(this,
                    drmConsumerIdentityConfig.getTokenGetErrorScheduleInterval());
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps a failure from escaping to the executor, but no retry is
            // scheduled after it.
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_CONSUMER_IDENTITY_REFRESH),
                throwable);
        }
    }

}
