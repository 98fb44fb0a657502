/*
 * Holds the one RestBootstrap and Guice Injector for the process in a static singleton. init must
 * run before getInjector is used. A second init without a clear in between fails the state check.
 * clear nulls both fields so init can run again.
 */
package com.alipay.sofa.rest.integration.rt.module;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.google.common.base.Preconditions;
import com.google.inject.Injector;

public class SofaRestGuice {

    private static final SofaRestGuice SRG        = new SofaRestGuice();

    private RestBootstrap              restBootstrap;

    private Injector                   injector;

    private SofaRestGuice() {
    }

    public static SofaRestGuice getSingleton() {
        return SRG;
    }

    void init(RestBootstrap bootstrap, Injector injector) {
        Preconditions.checkArgument(injector != null);
        Preconditions.checkArgument(bootstrap != null);
        Preconditions.checkState(restBootstrap == null, "init fail!");

        this.restBootstrap = bootstrap;
        this.injector = injector;
    }

    public RestBootstrap getRestBootstrap() {
        return restBootstrap;
    }

    public Injector getInjector() {
        // Throws IllegalStateException until init has stored an injector, and again after clear.
        // getRestBootstrap has no such check.
        Preconditions.checkState(injector != null);
        return injector;
    }

    public void clear() {
        this.restBootstrap = null;
        this.injector = null;
    }
}
