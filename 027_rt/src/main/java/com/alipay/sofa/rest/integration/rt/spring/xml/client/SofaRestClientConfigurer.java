/*
 * Spring bean for the rest-client element. It registers a RestClientComponent with the SOFA
 * runtime and then runs the parent configuration. setSofaRuntimeContext must be called before
 * afterPropertiesSet, because registration goes through that context's component manager.
 */
package com.alipay.sofa.rest.integration.rt.spring.xml.client;

import com.alipay.sofa.rest.spring.config.resolve.RestClientConfigurer;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;
import com.google.common.base.Preconditions;

public class SofaRestClientConfigurer extends RestClientConfigurer implements
                                                                  SofaRuntimeContextAware {

    private SofaRuntimeContext sofaRuntimeContext;

    /**
     * Counts initialized instances across the whole class and is never reset. A second rest-client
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
        synchronized (SofaRestClientConfigurer.class) {
            Preconditions.checkState(count < 1, "rest-client configuration declared duplication!");
            this.sofaRuntimeContext.getComponentManager().register(new RestClientComponent());
            count++;
        }

        super.afterPropertiesSet();
    }
}
