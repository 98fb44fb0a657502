/* Stand-in for the runtime core: the namespace handler of an application's own tags. */
package com.alipay.sofa.runtime.spring.namespace;

import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.spi.spring.BeanDefinitionParserRegistryCreator;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

import java.util.ServiceLoader;

/** Hands every namespace asked of it to a handler holding the application's tag parsers. */
public class SofaNamespaceHandlerResolver implements NamespaceHandlerResolver {
    private final String     appName;
    private NamespaceHandler handler;

    public SofaNamespaceHandlerResolver(String appName) {
        this.appName = appName;
    }

    @Override
    public synchronized NamespaceHandler resolve(String namespaceUri) {
        if (handler == null) {
            NamespaceHandlerSupport support = new NamespaceHandlerSupport() {
                @Override
                public void init() {
                    BeanDefinitionParserRegistryCreator creator = moduleCreator(
                        BeanDefinitionParserRegistryCreator.class);
                    BeanDefinitionParserRegistry registry = creator != null ? creator
                        .createBeanDefinitionParserRegistry(appName) : SofaFrameworkHolder.injector
                        .getInstance(PluginServiceManager.class).getBeanDefinitionParserRegistry(appName);
                    for (BeanDefinitionParser parser : registry.getBeanDefinitionParsers()) {
                        if (parser instanceof TagNameSupport) {
                            registerBeanDefinitionParser(((TagNameSupport) parser).supportTagName(),
                                parser);
                        }
                    }
                }
            };
            support.init();
            handler = support;
        }
        return handler;
    }

    /**
     * A dynamic module loads its own copy of this spring layer, apart from the host's runtime: that
     * copy takes the creator registered for it on the module's class path. The host's copy gets null
     * and asks the host's plug-in services.
     */
    public static <T> T moduleCreator(Class<T> creatorType) {
        if (creatorType.getClassLoader() == SofaFrameworkHolder.class.getClassLoader()) {
            return null;
        }
        for (T creator : ServiceLoader.load(creatorType, creatorType.getClassLoader())) {
            return creator;
        }
        return null;
    }
}
