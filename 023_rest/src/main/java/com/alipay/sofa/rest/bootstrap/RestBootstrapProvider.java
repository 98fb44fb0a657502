/*
 * Singleton holder that lets Guice hand out a RestBootstrap created outside the injector; get()
 * fails with IllegalStateException until setBootstrap is called.
 */
package com.alipay.sofa.rest.bootstrap;

import com.google.common.base.Preconditions;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class RestBootstrapProvider implements Provider<RestBootstrap> {
    private RestBootstrap bootstrap;
    @Override
    public RestBootstrap get() {
        Preconditions.checkState(bootstrap!=null);
        return bootstrap;
    }

    public void setBootstrap(RestBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
}
