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
 * Report the statistics
 * 
 **/
public class MetricSynchronousDispatcher extends SynchronousDispatcher {

    public MetricSynchronousDispatcher(ResteasyProviderFactory factory) {
        super(factory);
    }

    /**
     * Records call count, latency, success count and byte sizes for each resource method.
     * Recording sits in finally, so a call that throws is still counted and timed.
     */
    @Override
    public void invoke(HttpRequest request, HttpResponse response, ResourceInvoker invoker) {
        long start = System.currentTimeMillis();
        try {
            super.invoke(request, response, invoker);
        } finally {
            long end = System.currentTimeMillis();

            long delay = end - start;
            // Only resource-method invokers have a class and method to tag by. Other invokers are
            // timed, but nothing is reported for them.
            if (invoker instanceof ResourceMethodInvoker) {
                String serviceName = ((ResourceMethodInvoker) invoker).getResourceClass()
                    .getName();
                String method = ((ResourceMethodInvoker) invoker).getMethod().getName();

                Id id = Lookout.registry().createId("rest.service.provider.stats")
                    .withTags(new Tag[] { new BasicTag("service", serviceName),
                            new BasicTag("method", method) });

                MixinMetric mixin = Lookout.registry().mixinMetric(id);
                mixin.counter("count").inc();

                mixin.timer("time").record(delay, TimeUnit.MILLISECONDS);

                // Only exactly 200 counts as success, so 201 or 204 responses do not.
                if (response.getStatus() == 200) {
                    mixin.counter("success").inc();
                }

                DistributionSummary inputDS = mixin.distributionSummary("in.bytes");
                if (request instanceof NettyHttpRequest) {
                    // Input size is the content reader index, the number of bytes read from the
                    // buffer so far.
                    inputDS.record(((NettyHttpRequest) request).content().readerIndex());
                }

                // Output size is unknown until the response is written, so the summary is handed
                // to the response and recorded by the request handler.
                DistributionSummary outputDS = mixin.distributionSummary("out.bytes");
                if (response instanceof NettyHttpResponse) {
                    ((NettyHttpResponse) response).setOutputDistributionSummary(outputDS);
                }
            }
        }
    }
}
