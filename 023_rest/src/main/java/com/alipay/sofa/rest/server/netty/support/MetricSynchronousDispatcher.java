/*
 * Wraps RESTEasy's synchronous dispatch to record Lookout metrics per resource method. Each
 * invocation is timed around the parent invoke. For method invokers only, a mixin metric tagged
 * with the resource class and method name then gets a call count, the elapsed time, a success
 * count and the request and response byte sizes.
 */
package com.alipay.sofa.rest.server.netty.support;

import com.alipay.lookout.api.BasicTag;
import com.alipay.lookout.api.DistributionSummary;
import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.Tag;
import com.alipay.lookout.api.composite.MixinMetric;

import java.util.concurrent.TimeUnit;

import org.jboss.resteasy.core.ResourceInvoker;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * Dispatcher that records lookout metrics for each resource method invocation.
 */
public class MetricSynchronousDispatcher extends SynchronousDispatcher {
    public MetricSynchronousDispatcher(ResteasyProviderFactory providerFactory) {
        super(providerFactory);
    }

    @Override
    public void invoke(HttpRequest request, HttpResponse response, ResourceInvoker invoker) {
        long start = System.currentTimeMillis();
        // Metrics are recorded in finally, so a call that throws is still counted and timed.
        try {
            super.invoke(request, response, invoker);
        } finally {
            long time = System.currentTimeMillis() - start;
            if (invoker instanceof ResourceMethodInvoker) {
                String service = ((ResourceMethodInvoker) invoker).getResourceClass().getName();
                String method = ((ResourceMethodInvoker) invoker).getMethod().getName();
                Id id = Lookout.registry().createId("rest.service.provider.stats")
                    .withTags(new Tag[] { new BasicTag("service", service),
                            new BasicTag("method", method) });
                MixinMetric mixin = Lookout.registry().mixinMetric(id);
                mixin.counter("count").inc();
                mixin.timer("time").record(time, TimeUnit.MILLISECONDS);
                // Only status 200 counts as success: a call that takes 35 ms and returns 204 adds
                // one to count and records 35 ms in time, but leaves success unchanged.
                if (response.getStatus() == 200) {
                    mixin.counter("success").inc();
                }
                // "in" MUST after invoking, cause we need to read httpRequest body
                DistributionSummary inputDS = mixin.distributionSummary("in.bytes");
                if (request instanceof NettyHttpRequest) {
                    // The reader index of the request content measures how far the body was
                    // consumed by the time invoke returned.
                    inputDS.record(((NettyHttpRequest) request).content().readerIndex());
                }
                DistributionSummary outputDS = mixin.distributionSummary("out.bytes");
                // The output summary is handed to the response rather than recorded here.
                if (response instanceof NettyHttpResponse) {
                    ((NettyHttpResponse) response).setOutputDistributionSummary(outputDS);
                }
            }
        }

    }
}
