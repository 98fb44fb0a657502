/*
 * Registry client whose init body runs at most once, guarded by a compare-and-set flag. Only when
 * the configured env is "shared" (in any letter case) does it install a CloudServerManager and a
 * CloudAuthManager, and then it calls the parent's init.
 */
package com.alipay.sofa.registry.client.provider;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.auth.CloudAuthManager;
import com.alipay.sofa.registry.client.remoting.CloudServerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudRegistryClient extends DefaultRegistryClient {

    private RegistryClientConfig config;

    /**
     * Flipped to true by the first init call; every later call, including a concurrent one, skips
     * the body.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);

    public CloudRegistryClient(RegistryClientConfig registryClientConfig) {
        super(registryClientConfig);
        this.config = registryClientConfig;
    }

    @Override
    public void init() {
        if (inited.compareAndSet(false, true)) {
            // Both managers are set before super.init() runs; for any other env neither is set
            // here.
            if ("shared".equalsIgnoreCase(config.getEnv())) {
                setServerManager(new CloudServerManager(config));
                setAuthManager(new CloudAuthManager(config));
            }
            super.init();
        }
    }
}
