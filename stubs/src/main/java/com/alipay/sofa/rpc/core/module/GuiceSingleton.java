/* Stand-in for the RPC core's one injector: built once from the core's own bindings and the RpcModules registered
 * through ServiceLoader, leaving out each module that a registered RpcReplaceModule replaces. */
package com.alipay.sofa.rpc.core.module;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

public class GuiceSingleton {

    private static volatile Injector injector;

    public static Injector getGuice() {
        if (injector == null) {
            synchronized (GuiceSingleton.class) {
                if (injector == null) {
                    injector = Guice.createInjector(loadModules());
                }
            }
        }
        return injector;
    }

    static List<Module> loadModules() {
        List<RpcModule> found = new ArrayList<RpcModule>();
        for (RpcModule module : ServiceLoader.load(RpcModule.class, GuiceSingleton.class.getClassLoader())) {
            found.add(module);
        }
        Set<Class<?>> replaced = new HashSet<Class<?>>();
        for (RpcModule module : found) {
            if (module instanceof RpcReplaceModule) {
                replaced.add(((RpcReplaceModule) module).replacedTarget());
            }
        }
        List<Module> modules = new ArrayList<Module>();
        modules.add(new com.google.inject.AbstractModule() {
            @Override
            protected void configure() {
                bind(com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService.class).to(
                    com.alipay.sofa.rpc.core.registry.RpcRegistryCacheServiceImpl.class);
                bind(com.alipay.sofa.rpc.addressing.spi.AddressService.class).to(
                    com.alipay.sofa.rpc.addressing.ConfigServerAddressService.class);
                // the TR server among the provider servers that the RPC plug-in stops
                com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class,
                    com.alipay.sofa.rpc.remoting.spi.ProviderServer.class).addBinding("TR").to(
                    com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer.class);
            }
        });
        for (RpcModule module : found) {
            if (!replaced.contains(module.getClass())) {
                modules.add(module);
            }
        }
        return modules;
    }
}
