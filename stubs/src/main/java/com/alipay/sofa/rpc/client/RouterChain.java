/* Stand-in for the RPC core's router chain: the consumer-side @AutoActive routers, lowest order first, each kept
 * when its needToLoad agrees; each router gets the list the one before it returned. */
package com.alipay.sofa.rpc.client;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.ExtensionClass;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.filter.AutoActive;

import java.util.ArrayList;
import java.util.List;

public class RouterChain {

    private final List<Router> routers = new ArrayList<Router>();

    public RouterChain(ConsumerBootstrap<?> consumerBootstrap) {
        for (ExtensionClass<Router> ext : ExtensionLoader.getExtensionLoader(Router.class).getAllExtensions()) {
            AutoActive autoActive = ext.getClazz().getAnnotation(AutoActive.class);
            if (autoActive != null && autoActive.consumerSide()) {
                Router router = ext.getExtInstance();
                if (router.needToLoad(consumerBootstrap)) {
                    router.init(consumerBootstrap);
                    routers.add(router);
                }
            }
        }
    }

    public List<Router> getRouters() {
        return routers;
    }

    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        for (Router router : routers) {
            providerInfos = router.route(request, providerInfos);
        }
        return providerInfos;
    }
}
