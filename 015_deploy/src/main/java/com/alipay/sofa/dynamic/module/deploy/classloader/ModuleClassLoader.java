/*
 * Loads a deployed module's classes, picking for each class name whether the module's own jars or
 * a shared loader supplies it. loadClass first returns any class this loader already defined.
 * Names matching MODULE_CHECK_FIRST_LIST come only from the module's URLs. Names matching
 * WHITE_LIST come only from the delegate. Every other name tries the module first and then falls
 * back to either the host application's loader or the delegate, as the constructor flag decides.
 * getResource follows a similar order and caches URLs it had to find outside the module.
 */
package com.alipay.sofa.dynamic.module.deploy.classloader;

import com.alipay.sofa.dynamic.module.spi.DynamicFrameworkHolder;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleClassLoader extends URLClassLoader {

    /**
     * The loader passed in by the runner. It serves every whitelisted class and is the fallback
     * when the host-loader flag is off.
     */
    private final ClassLoader                  delegate;

    /**
     * Prefixes matched with startsWith, so an entry can be a whole package or one fully qualified
     * class. This list is checked before WHITE_LIST, so it wins on overlap. For example,
     * com.alipay.sofa.runtime.spring.Foo also matches the whitelisted com.alipay.sofa.runtime, but
     * it is loaded from the module.
     */
    private static final List<String>          MODULE_CHECK_FIRST_LIST  = new ArrayList<String>();

    /**
     * Holds only URLs found through the delegate or the host loader. Hits from the module's own
     * URLs are not stored. Entries are never removed.
     */
    private ConcurrentHashMap<String, URL>     loadedResourceCache      = new ConcurrentHashMap<String, URL>();

    /**
     * Fixed at construction. Picks the last resort for classes, and whether getResource may ask
     * the host loader.
     */
    private boolean                            useAceClassloaderAsFinalDelegate;
    static {
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.dynamic.module.bridge");

        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.spring");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.spi.spring");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.alipaycomp.spi.spring");

        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.spi.service.BindingConverterFactory");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.binding.impl.BindingConverterFactoryImpl");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.spi.service.BindingConverterContext");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.spi.service.BindingConverter");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.rpc.spring.binding");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.alipaycomp.drm.spring");

        MODULE_CHECK_FIRST_LIST.add("com.alipay.sofa.runtime.spi.util.ParserUtils");

        //MSGBROKER
        MODULE_CHECK_FIRST_LIST.add("com.alipay.msgbroker.integration.spring");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.msgbroker.integration.component");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.msgbroker.integration.util.InitializeUtil");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.msgbroker.integration.util.BindingAttributeUtil");

        //notify
        MODULE_CHECK_FIRST_LIST.add("com.alipay.common.event.tbnotify.client.NotifyManagerBeanEx");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.common.event.tbnotify.adapter.EventSendFacadeTBNotifyImpl");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.common.event.tbnotify.adapter.UniformEventPublisherAdapter");
        MODULE_CHECK_FIRST_LIST.add("com.alipay.common.event.tbnotify.adapter.UniformEventSubscriberAdapter");

    }


    /**
     * Prefixes resolved only by the delegate, so the module uses the delegate's copy of these
     * classes even if its own jars contain them. If the delegate cannot find one, its
     * ClassNotFoundException reaches the caller with no retry inside the module.
     */
    private static final List<String> WHITE_LIST  = new ArrayList<String>();
    static {

        // 公共包
        WHITE_LIST.add("com.alipay.sofa.dynamic.module");
        WHITE_LIST.add("com.alipay.sofa.runtime");
        WHITE_LIST.add("com.alipay.sofa.service.api.client");
        WHITE_LIST.add("com.alipay.sofa.service.api.component");
        WHITE_LIST.add("com.alipay.sofa.service.api.event");
        WHITE_LIST.add("com.alipay.sofa.service.api.exception");
        WHITE_LIST.add("com.alipay.sofa.service.api.weaver");
        WHITE_LIST.add("com.alipay.sofa.service.api.BindingType");
        WHITE_LIST.add("com.alipay.sofa.common.conf");
        WHITE_LIST.add("com.alipay.sofa.rpc");
        WHITE_LIST.add("com.alipay.sofa.service.api.route");
        WHITE_LIST.add("com.alipay.sofa.service.api.context");
        WHITE_LIST.add("com.taobao.hsf.domain");
        WHITE_LIST.add("com.taobao.hsf.exception");

        // 对外hsf接口
        WHITE_LIST.add("com.alipay.sofa.service.hsf.service.ctx");
        WHITE_LIST.add("com.alipay.sofa.service.hsf.service.ctx.invoke");
        WHITE_LIST.add("com.alipay.sofa.service.hsf.service");
        WHITE_LIST.add("com.alipay.sofa.service.hsf.tbremoting.invoke");
        
        // xfire
        WHITE_LIST.add("org.codehaus.xfire");

        // drm
        WHITE_LIST.add("com.alipay.drm.client");
        WHITE_LIST.add("com.alipay.sofa.runtime.alipaycomp.drm.component");
        WHITE_LIST.add("com.alipay.sofa.service.api.drm");
        WHITE_LIST.add("com.alipay.sofa.service.spi.drm");
        WHITE_LIST.add("com.alipay.sofa.service.drm");
        WHITE_LIST.add("com.alipay.sofa.service.rum");
        WHITE_LIST.add("com.alipay.sofa.service.model.drm");
        WHITE_LIST.add("com.alipay.sofa.service.api.annotation.drm");

        // MQ 包
        WHITE_LIST.add("com.alipay.msgbroker.integration");
        
        // notify/hsf client 等
        WHITE_LIST.add("com.taobao.notify");       
        WHITE_LIST.add("com.alipay.common.event");       
        WHITE_LIST.add("com.taobao.hsf.notify.client");    
        WHITE_LIST.add("com.alipay.notify.elastic");
        WHITE_LIST.add("net.sf.cglib");
        WHITE_LIST.add("com.alipay.common.tracer");
        WHITE_LIST.add("com.taobao.remoting");
        WHITE_LIST.add("com.alipay.remoting");
        WHITE_LIST.add("com.alipay.ambush");

        // route
        WHITE_LIST.add("com.alipay.routeclient");

        // zone
        WHITE_LIST.add("com.alipay.zoneclient.support");
        WHITE_LIST.add("com.alipay.zoneclient.internal");
        WHITE_LIST.add("com.alipay.zoneclient.zoneapi");
        WHITE_LIST.add("com.alipay.zoneclient.zoneapi.annotation");
        WHITE_LIST.add("com.alipay.zoneclient.zoneapi.core");
        WHITE_LIST.add("com.alipay.zoneclient.zoneapi.support");

        // antvip
        WHITE_LIST.add("com.alipay.antvip");

        // config
        WHITE_LIST.add("com.alipay.config.client");
        WHITE_LIST.add("com.taobao.config.client"); 
        WHITE_LIST.add("com.alipay.config.common"); 
        
        // lookout
        WHITE_LIST.add("com.alipay.lookout"); 
        WHITE_LIST.add("com.alibaba.common.lang"); 

        // tenant API, a class of the JVM itself: the host's one copy
        WHITE_LIST.add("com.alibaba.tenant");
    }

    public ModuleClassLoader(URL[] urls, ClassLoader delegate, boolean useAceClassloaderAsFinalDelegate) {
        // A null parent means the bootstrap loader is the parent. super.loadClass therefore sees
        // only JDK classes plus this module's URLs, and the delegate is reached only through the
        // explicit routing below.
        super(urls, null);
        this.delegate = delegate;
        this.useAceClassloaderAsFinalDelegate = useAceClassloaderAsFinalDelegate;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class result = findLoadedClass(name);
        if (result != null) {
            return result;
        }

        // Checked before WHITE_LIST, so these names never reach the delegate here, even when a
        // broader whitelisted prefix also matches.
        for (String prefix : MODULE_CHECK_FIRST_LIST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name);
            }
        }

        for (String prefix : WHITE_LIST) {
            if (name.startsWith(prefix)) {
                return delegate.loadClass(name);
            }
        }

        // 其余的类仍然先从module内部加载
        try {
            // Any failure here, not just ClassNotFoundException, is swallowed and falls through to
            // the fallback loader below.
            return super.loadClass(name);
        } catch (Throwable e) {

        }
        // If the chosen fallback also fails, its exception is what the caller sees.
        if (useAceClassloaderAsFinalDelegate) {
            // 走宿主应用的classloader加载
            return DynamicFrameworkHolder.dynamicFramework.getHostAppClassloader().loadClass(name);
        } else {

            return delegate.loadClass(name);
        }
    }

    @Override
    public URL getResource(String name) {

        // A cached URL skips every lookup. Without one, the order is bootstrap plus module URLs,
        // then the delegate for .class names only, then the host loader when the flag is set. For
        // example, a missing a/B.class found by the delegate is cached, while a missing config.xml
        // never goes to the delegate.
        URL url = loadedResourceCache.get(name);
        if (url == null) {
            url = super.getResource(name);
        }

        if (url == null && name.endsWith(".class")) {
            url = delegate.getResource(name);
            if (url != null) {
                // putIfAbsent keeps the first URL stored if two threads resolve the same name at
                // once.
                loadedResourceCache.putIfAbsent(name, url);
            }
        }
        if (url == null && useAceClassloaderAsFinalDelegate) {
            url = DynamicFrameworkHolder.dynamicFramework.getHostAppClassloader().getResource(name);

            if (url != null) {
                loadedResourceCache.putIfAbsent(name, url);
            }
        }
        return url;
    }

}
