/*
 * Pairs consumer references in one application with providers published by another in the same
 * JVM, and undoes this when an application stops. binding walks every registered application: the
 * other applications' unbound consumers are bound to the new application's providers, and the new
 * application's own consumers are bound through bindingSelfRemoting. Each success goes through
 * doRemotingBinding into a list that updateBinding moves from unbound to bound. unbinding moves
 * consumers back and then drops the stopped application's record. Both entry points hold the same
 * monitor.
 */
package com.alipay.sofa.rpc.multideploy.binding.service.impl;

import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.binding.model.ProviderBindingModel;
import com.alipay.sofa.rpc.multideploy.binding.model.RemotingBindingModel;
import com.alipay.sofa.rpc.multideploy.binding.service.ApplicationRemotingBinding;
import com.alipay.sofa.rpc.multideploy.binding.service.RemotingBindingHandler;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DefaultRemotingBindingHandler implements RemotingBindingHandler {

    private static final Log                 LOGGER = LogFactory
                                                        .getLog(DefaultRemotingBindingHandler.class);

    private final StandardRemotingBindingService remotingBindingService;

    /**
     * Resolves an application name to its SofaRuntimeContext for logging and for the binding call.
     */
    private final SofaFramework              framework;

    /**
     * Belongs to this handler instance and serializes its binding and unbinding passes against
     * each other.
     */
    private final Object 					 monitor;

    public DefaultRemotingBindingHandler() {
        remotingBindingService = (StandardRemotingBindingService) GuiceSingleton.getGuice().getInstance(
            StandardRemotingBindingService.class);
        framework = SofaRuntimeAdapter.getSofaFramework();
        monitor = new Object();
    }

    @Override
    public void binding(SofaRuntimeContext called) {
        // 当有新的应用加入时，这里可能会加入多次，需要进行串行化改造
        synchronized (monitor) {
            // The application named by the event context acts as provider for the other
            // applications and as consumer in bindingSelfRemoting.
            String bindingAppName = called.getAppName();
            LOGGER.i(called.getAppName(), AlipayLogCodes.INFO_BEGIN_APP_TRANSFORM_BINDING, bindingAppName);

            Set<String> names = remotingBindingService.getAllApplicationNames();
            ApplicationRemotingBinding calledBinding = remotingBindingService.getApplicationRemotingBinding(bindingAppName);
            // An application that never registered a consumer or provider has no registry entry,
            // so nothing is bound for it.
            if (calledBinding == null)
                return;
            // The live key set includes bindingAppName itself, which is handled by the reverse
            // pass instead of the provider lookup below.
            for (String appName : names) {
                if (appName.equals(bindingAppName)) {
                    bindingSelfRemoting(called, bindingAppName);
                    continue;
                }
                ApplicationRemotingBinding appBinding = remotingBindingService.getApplicationRemotingBinding(appName);
                // Here target is the consumer application's context; it is checked for local-first
                // and passed to doRemotingBinding as its called argument.
                SofaRuntimeContext target = framework.getSofaRuntimeManager(appName).getSofaRuntimeContext();
                List<RemotingBindingModel> bindingeds = new ArrayList<RemotingBindingModel>();
                List<RemotingBindingModel> bindings = appBinding.getUnbindings();
                for (RemotingBindingModel binding : bindings) {
                    // A local-first consumer whose own application publishes the service stays
                    // unbound and keeps using the local service.
                    boolean isLocalFirst = localFirstCheck(binding, target);
                    if (isLocalFirst) {
                        continue;
                    }
                    String interfaceName = binding.getInterfaceName();
                    // The lookup key is the consumer's full interface name, which must equal the
                    // provider's uniqueName exactly.
                    ProviderBindingModel instance = calledBinding.queryProvider(interfaceName);
                    if (instance == null) {
                        continue;
                    }
                    doRemotingBinding(binding, instance, bindingeds, appName, interfaceName, bindingAppName, target);
                }
                // Runs even when nothing was bound; the empty list still creates an entry for
                // bindingAppName in that application's bound map.
                appBinding.updateBinding(bindingAppName, bindingeds);
            }
            LOGGER.i(called.getAppName(), AlipayLogCodes.INFO_FINISH_APP_TRANSFORM_BINDING, bindingAppName);
        }
    }

    /**
     * Returns true only when the consumer is marked local-first and the given context's component
     * manager holds a service component under the bare name. For example, "com.Foo:1.0" is looked
     * up as "com.Foo"; a name without a colon is used whole.
     */
    private boolean localFirstCheck(RemotingBindingModel binding, SofaRuntimeContext called) {
        String interfaceName = binding.getInterfaceName();
        String name = interfaceName;
        if (binding.isLocalFirst()) {
            // 从Provider查找，查询的是bean名称，因此带version和group的需要进行拆解
            if (name.indexOf(":") > -1) {
                name = name.substring(0, interfaceName.indexOf(":"));
            }
            Object component = called.getComponentManager().getComponentInfo(
                ComponentNameFactory.createComponentName(
                    ServiceComponent.SERVICE_COMPONENT_TYPE, name));
            if (component != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse direction. Each unbound consumer of this application is tried against every other
     * application's providers. One consumer can be bound once per application that provides its
     * interface, and each binding is recorded under that provider application, so that unbinding
     * finds it when that application stops.
     */
    protected void bindingSelfRemoting(SofaRuntimeContext called, String appName) {
        // Never null here, since binding returned early if this application had no entry.
        ApplicationRemotingBinding appBinding = remotingBindingService.getApplicationRemotingBinding(appName);
        List<RemotingBindingModel> bindings = appBinding.getUnbindings();

        for (RemotingBindingModel binding : bindings) {
            String interfaceName = binding.getInterfaceName();
            boolean isLocalFirst = localFirstCheck(binding, called);
            if (isLocalFirst) {
                continue;
            }
            // Re-read for each consumer, so an application registered meanwhile can be picked up
            // for later consumers.
            Set<String> names = remotingBindingService.getAllApplicationNames();
            for (String bindingAppName : names) {
                if (appName.equals(bindingAppName)) {
                    continue;
                }
                ApplicationRemotingBinding target = remotingBindingService.getApplicationRemotingBinding(bindingAppName);
                ProviderBindingModel instance = target.queryProvider(interfaceName);
                if(instance == null){
                    continue;
                }
                // A new list per provider application keeps updateBinding's grouping right; a
                // shared one would file earlier successes under later applications.
                List<RemotingBindingModel> bindingeds = new ArrayList<RemotingBindingModel>();
                doRemotingBinding(binding, instance, bindingeds, appName, interfaceName, bindingAppName, called);
                // The first success removes this consumer from unbindings. The outer loop is
                // unaffected because it iterates a CopyOnWriteArrayList snapshot.
                appBinding.updateBinding(bindingAppName, bindingeds);
            }
        }
    }

    /**
     * called is the consumer application's context and target, derived from bindingAppName, is the
     * provider's. It binds the provider proxy and appends the model to bindingeds only if binding
     * returns normally. It logs success or failure to both applications' boot logs. An exception
     * is logged and swallowed, so a failed model stays in the unbound list for a later pass.
     */
    protected void doRemotingBinding(RemotingBindingModel binding, ProviderBindingModel instance,
                                   List<RemotingBindingModel> bindingeds, String appName,
                                   String interfaceName, String bindingAppName,
                                   SofaRuntimeContext called){
        SofaRuntimeContext target = framework.getSofaRuntimeManager(bindingAppName).getSofaRuntimeContext();
        try {
            LOGGER.i(called.getAppName(), AlipayLogCodes.INFO_FIND_INTERFACE_JVM_BINDING, appName,
                interfaceName, bindingAppName);
            binding.getBinding().binding(instance.getProxy(), called, target);
            bindingeds.add(binding);

            target.getDynamicLogger(DynamicLogName.BOOT_LOG).info(
                ">>>>系统发布的服务<" + interfaceName + ">与[" + appName + "]系统的远程调用服务完成JVM内部绑定!");
            called.getDynamicLogger(DynamicLogName.BOOT_LOG).info(
                ">>>>系统的远程调用服务<" + interfaceName + ">与[" + bindingAppName + "]系统发布的JVM内部服务完成绑定!");
            LOGGER.i(called.getAppName(), AlipayLogCodes.INFO_FINISH_INTERFACE_JVM_BINDING,
                appName, interfaceName, bindingAppName);
        } catch (Exception e) {
            target.getDynamicLogger(DynamicLogName.BOOT_LOG).error(
                ">>>>系统发布的服务<" + interfaceName + ">与[" + appName + "]系统的远程调用服务JVM内部绑定失败!");
            called.getDynamicLogger(DynamicLogName.BOOT_LOG).error(
                ">>>>系统的远程调用服务<" + interfaceName + ">与[" + bindingAppName + "]系统发布的JVM服务绑定失败!");
            LOGGER.e(called.getAppName(), AlipayLogCodes.ERROR_TRANSFORM_INTERFACE_BINDING,
                appName, interfaceName, bindingAppName);
        }
    }

    @Override
    public void unbinding(SofaRuntimeContext runtime) {
        synchronized (monitor) {
        // For every other application, only the consumers it bound to the stopping application are
        // unbound and returned to its unbound list; then the stopping application's record is
        // removed.
        Set<String> names = remotingBindingService.getAllApplicationNames();
        String bindingAppName = runtime.getAppName();
        ApplicationRemotingBinding calledBinding = remotingBindingService.getApplicationRemotingBinding(bindingAppName);
        for (String appName : names) {
            if (appName.equals(bindingAppName)) {
                continue;
            }
            ApplicationRemotingBinding appBinding = remotingBindingService.getApplicationRemotingBinding(appName);
            // Null when this application never bound anything to the stopping one.
            List<RemotingBindingModel> bindingeds = appBinding.getBindingsByAppName(bindingAppName);
            // 该应用与停止的应用之间没有绑定记录
            if (bindingeds == null) {
                continue;
            }
            List<RemotingBindingModel> unbindings = new ArrayList<RemotingBindingModel>();
            for (RemotingBindingModel bindinged : bindingeds) {
                String interfaceName = bindinged.getInterfaceName();
                try {
                    // A record is unbound and returned only when the stopping application still
                    // lists a provider under its interface name.
                    Object instance = calledBinding.queryProvider(interfaceName);
                    if (instance != null) {
                        bindinged.getBinding().unbinding(null);
                        unbindings.add(bindinged);
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop moves on to the next record.
                    LOGGER.e(runtime.getAppName(), e, AlipayLogCodes.ERROR_UNBINDING_INTERFACE_BINDING, interfaceName);
                }
            }
            // This clears the other application's whole bound entry for the stopping application
            // and returns the unbound models to its list, so they can bind again if a provider
            // appears.
            appBinding.updateUnbinding(bindingAppName, unbindings);
        }
        // Removed last, because the loop above needed the stopping application's provider lookups.
        remotingBindingService.removeApplicationRemotingBinding(bindingAppName);
        }
    }
}
