/*
 * Spring bean for the rest-server element. It registers a RestServerComponent with the SOFA
 * runtime and then runs the parent configuration. setSofaRuntimeContext must be called before
 * afterPropertiesSet, because registration goes through that context's component manager.
 */
package com.alipay.sofa.rest.integration.rt.spring.xml.server;

import com.alipay.sofa.rest.spring.config.resolve.RestServerConfigurer;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;
import com.google.common.base.Preconditions;

public class SofaRestServerConfigurer extends RestServerConfigurer implements
                                                                  SofaRuntimeContextAware {

    private SofaRuntimeContext sofaRuntimeContext;

    /**
     * Counts initialized instances across the whole class and is never reset. A second rest-server
     * bean anywhere in the JVM therefore fails, even in a separate context.
     */
    private static int         count = 0;

    @Override
    public void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The check, register and increment share one class lock, so two beans initializing at
        // once cannot both pass the count check.
        synchronized (SofaRestServerConfigurer.class) {
            Preconditions.checkState(count < 1, "rest-server configuration declared duplication!");
            this.sofaRuntimeContext.getComponentManager().register(new RestServerComponent());
            count++;
        }

        super.afterPropertiesSet();
    }
}
