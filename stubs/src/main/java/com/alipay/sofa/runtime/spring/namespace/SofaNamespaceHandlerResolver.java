/* Stand-in for the runtime core: the namespace handler of an application's own tags. */
package com.alipay.sofa.runtime.spring.namespace;

import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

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
                    for (BeanDefinitionParser parser : SofaFrameworkHolder.injector
                        .getInstance(PluginServiceManager.class)
                        .getBeanDefinitionParserRegistry(appName).getBeanDefinitionParsers()) {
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
}
