/* Stand-in for the RPC core's filter chain builder: the @AutoActive filters of the side from the extension
 * loader, then the config's own filters, ordered by their @Extension order (lowest runs first), each kept only
 * when its needToLoad agrees. */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.ext.ExtensionClass;
import com.alipay.sofa.rpc.ext.ExtensionLoader;

import java.util.ArrayList;
import java.util.List;

public class FilterChain {

    private final FilterInvoker head;

    private final List<Filter>  loadedFilters;

    private FilterChain(FilterInvoker head, List<Filter> loadedFilters) {
        this.head = head;
        this.loadedFilters = loadedFilters;
    }

    public static FilterChain buildProviderChain(AbstractInterfaceConfig<?, ?> config, FilterInvoker last) {
        return build(config, last, true);
    }

    public static FilterChain buildConsumerChain(AbstractInterfaceConfig<?, ?> config, FilterInvoker last) {
        return build(config, last, false);
    }

    private static FilterChain build(AbstractInterfaceConfig<?, ?> config, FilterInvoker last, boolean providerSide) {
        List<Object[]> candidates = new ArrayList<Object[]>();
        for (ExtensionClass<Filter> ext : ExtensionLoader.getExtensionLoader(Filter.class).getAllExtensions()) {
            AutoActive autoActive = ext.getClazz().getAnnotation(AutoActive.class);
            if (autoActive != null && (providerSide ? autoActive.providerSide() : autoActive.consumerSide())) {
                candidates.add(new Object[] { ext.getOrder(), ext.getExtInstance() });
            }
        }
        // This stub does not read the config's filter aliases or their "-alias" exclusions, unlike
        // the open SOFARPC chain, which adds and removes filters by those names.
        if (config.getFilterRef() != null) {
            for (Filter filter : config.getFilterRef()) {
                Extension extension = filter.getClass().getAnnotation(Extension.class);
                candidates.add(new Object[] { extension == null ? 0 : extension.order(), filter });
            }
        }
        candidates.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        FilterInvoker invoker = last;
        List<Filter> loaded = new ArrayList<Filter>();
        for (int i = candidates.size() - 1; i >= 0; i--) {
            Filter filter = (Filter) candidates.get(i)[1];
            FilterInvoker next = new FilterInvoker(filter, invoker, config);
            if (filter.needToLoad(next)) {
                invoker = next;
                loaded.add(0, filter);
            }
        }
        return new FilterChain(invoker, loaded);
    }

    public List<Filter> getLoadedFilters() {
        return loadedFilters;
    }

    public SofaResponse invoke(SofaRequest request) throws SofaRpcException {
        return head.invoke(request);
    }
}
