/*
 * Process-wide holder for one RestBootstrap and one Guice Injector. SpringRestInitializer fills it
 * through the package-private init, and Closer empties it through clear, so a later bootstrap can
 * init again. init refuses to run while a bootstrap is held. If getRestBootstrap is called first,
 * it lazily creates one, and a later init then fails.
 */
package com.alipay.sofa.rest.spring.module;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.google.common.base.Preconditions;
import com.google.inject.Injector;

public class SpringRestGuice {
    private static final SpringRestGuice SRG = new SpringRestGuice();

    private RestBootstrap restBootstrap;
    private Injector injector;

    private SpringRestGuice() {

    }

    public static SpringRestGuice getSingleton() {
        return SRG;
    }

    void init(RestBootstrap bootstrap, Injector inj) {
        Preconditions.checkArgument(inj != null);
        Preconditions.checkArgument(bootstrap != null);
        // A second init without clear throws IllegalStateException with "init fail!".
        Preconditions.checkState(restBootstrap == null, "init fail!");

        restBootstrap = bootstrap;
        injector = inj;
    }

    public synchronized RestBootstrap getRestBootstrap() {
        // Fallback when init has not run: builds a bootstrap named after
        // SpringStartConfigModuleService's app name, which is "" if never set.
        if (restBootstrap == null) {
            SpringStartConfigModuleService springStartConfigModuleService = SpringStartConfigModuleService
                .getSingleton();
            restBootstrap = new RestBootstrap(springStartConfigModuleService.getAppName());

        }
        return restBootstrap;
    }

    public Injector getInjector() {
        // Throws IllegalStateException before init or after clear.
        Preconditions.checkState(injector != null);
        return injector;
    }

    public synchronized void clear() {
        restBootstrap = null;
        injector = null;
    }

}
