/*
 * Removes one token from the provider auth identity cache when run, so scheduling it with a delay
 * limits how long that token stays cached.
 */
package com.alipay.sofa.rpc.schedule;

import com.alipay.sofa.rpc.cache.ProviderAuthIdentityCache;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

public class ProviderAuthIdentityScheduler implements Runnable {

    private static final Logger LOGGER = LoggerFactory
                                           .getLogger(ProviderAuthIdentityScheduler.class);

    /**
     * Fixed at construction, so each instance removes exactly this one token.
     */
    private final String                   token;

    private final ProviderAuthIdentityCache providerAuthIdentityCache;

    public ProviderAuthIdentityScheduler(String token,
                                         ProviderAuthIdentityCache providerAuthIdentityCache) {
        this.token = token;
        this.providerAuthIdentityCache = providerAuthIdentityCache;
    }

    @Override
    public void run() {
        try {
            // Failures are logged together with the token and not rethrown, so they do not escape
            // to the executor.
            providerAuthIdentityCache.remove(token);
        } catch (Throwable throwable) {
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_REMOVE_TOKEN_FROM_CACHE, new Object[] { token }),
                throwable);
        }

    }
}
