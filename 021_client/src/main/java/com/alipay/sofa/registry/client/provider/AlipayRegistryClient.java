/*
 * Registry client whose init body runs at most once, guarded by a compare-and-set flag. Unless the
 * configured env is "shared" (in any letter case), it installs an AlipayServerManager before
 * calling the parent's init.
 */
package com.alipay.sofa.registry.client.provider;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.remoting.AlipayServerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class AlipayRegistryClient extends DefaultRegistryClient {
    private RegistryClientConfig config;

    private AtomicBoolean inited = new AtomicBoolean(false);

    public AlipayRegistryClient(RegistryClientConfig registryClientConfig) {
        super(registryClientConfig);
        this.config = registryClientConfig;
    }

    @Override
    public void init() {
        // Only the first caller wins the flag; repeated or concurrent later calls return without
        // doing anything.
        if (inited.compareAndSet(false, true)) {
            if (!"shared".equalsIgnoreCase(config.getEnv())) {
                setServerManager(new AlipayServerManager(config));
            }
            super.init();
        }
    }
}
