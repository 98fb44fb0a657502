/*
 * Holds the binding state of one application in three collections: consumers waiting for a
 * provider, consumers already bound grouped by the providing application's name, and providers by
 * uniqueName. A consumer moves from the unbound list to the bound map through updateBinding and
 * back through updateUnbinding. The class also implements RemotingBindingService, so the registry
 * can delegate registrations to it directly.
 */
package com.alipay.sofa.rpc.multideploy.binding.service.impl;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBinding;
import com.alipay.sofa.rpc.multideploy.binding.model.ProviderBindingModel;
import com.alipay.sofa.rpc.multideploy.binding.model.RemotingBindingModel;
import com.alipay.sofa.rpc.multideploy.binding.service.ApplicationRemotingBinding;
import com.alipay.sofa.rpc.multideploy.binding.service.RemotingBindingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandardApplicationRemotingBinding implements ApplicationRemotingBinding,
                                               RemotingBindingService {

    private final String                               appName;

    private ConcurrentMap<String, List<RemotingBindingModel>> alreadyBindings;

    private List<RemotingBindingModel>                 unbindings;

    private Map<String, ProviderBindingModel>          providers;

    private Object                                     monitor;

    public StandardApplicationRemotingBinding(String appName) {
        this.appName = appName;
        alreadyBindings = new ConcurrentHashMap<String, List<RemotingBindingModel>>();
        unbindings = new CopyOnWriteArrayList<RemotingBindingModel>();
        providers = new ConcurrentHashMap<String, ProviderBindingModel>();
        monitor = new Object();
    }

    @Override
    public List<RemotingBindingModel> getUnbindings() {
        // Returns the live list, not a copy. Because it is a CopyOnWriteArrayList, the handler can
        // iterate it while updateBinding removes entries.
        return unbindings;
    }

    @Override
    public void registerConsumer(String appName, String uniqueName, String version,
                                 RemotingBinding proxy, ServiceMetadata metadata) {
        unbindings.add(new RemotingBindingModel(appName, uniqueName, version, proxy, metadata));
    }

    @Override
    public void registerProvider(String appName, String uniqueName, Class<?> javaClass,
                                 String version, Object target) {
        // A second provider with the same uniqueName replaces the first.
        providers.put(uniqueName, new ProviderBindingModel(appName, uniqueName, javaClass, version,
            target));
    }

    @Override
    public void unregisterProvider(String appName, String uniqueName, String version, Object target) {
        providers.remove(uniqueName);
    }

    @Override
    public void unregisterConsumer(String appName, String uniqueName, String version,
                                   ServiceMetadata metadata) {
        // Matching uses the identity of the metadata object, not equals, so only the record
        // created with that exact object is removed. Removing inside the loop works because the
        // CopyOnWriteArrayList iterator walks a snapshot.
        for (RemotingBindingModel remotingBindingModel : unbindings) {
            if (remotingBindingModel.getServiceMetadata() == metadata) {
                unbindings.remove(remotingBindingModel);
            }
        }
    }

    @Override
    public void updateBinding(String bindingAppName, List<RemotingBindingModel> bindingeds) {
        // removeAll below uses RemotingBindingModel.equals, so any unbound record with the same
        // application and interface name is dropped, whatever its version or metadata.
        synchronized (monitor) {
            // 绑定后就从未绑定列表中移除
            unbindings.removeAll(bindingeds);
            // 将正在绑定的列表与已经绑定完成的合并一下
            List<RemotingBindingModel> alreadyBindinged = alreadyBindings.get(bindingAppName);
            if (alreadyBindinged == null) {
                alreadyBindinged = new CopyOnWriteArrayList<RemotingBindingModel>();
                alreadyBindings.putIfAbsent(bindingAppName, alreadyBindinged);
            }
            // An empty bindingeds still leaves an empty entry for bindingAppName, which
            // getBindingsByAppName then returns instead of null.
            alreadyBindinged.addAll(bindingeds);
        }
    }

    /**
     * Drops the whole bound entry for bindingAppName. Only the models passed in return to the
     * unbound list.
     */
    @Override
    public void updateUnbinding(String bindingAppName, List<RemotingBindingModel> unbindingeds) {
        // 绑定列表直接移除
        alreadyBindings.remove(bindingAppName);
        // 解绑定的列表加入到未绑定队列中
        unbindings.addAll(unbindingeds);
    }

    @Override
    public List<RemotingBindingModel> getBindingsByAppName(String appName) {
        // Null when updateBinding was never called for that application.
        return alreadyBindings.get(appName);
    }

    @Override
    public ProviderBindingModel queryProvider(String interfaceName) {
        return providers.get(interfaceName);
    }

    public String getAppName() {
        return appName;
    }
}
