/*
 * Spring namespace handler that, on init(), fills itself with the parsers from the application's
 * registry and then adds an attribute decorator for async-init. The registry is fetched through
 * the framework injector by appName, so setAppName must run before init(), because both
 * registration steps read the field. A parser becomes usable only under the tag name it reports
 * through TagNameSupport.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.runtime.alipaycomp.spi.manager.AlipayPluginServiceManager;
import com.alipay.sofa.runtime.alipaycomp.spi.spring.AlipayBeanDefinitionParserRegistry;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import com.alipay.sofa.runtime.spring.parser.AsyncInitBeanDefinitionDecorator;

import java.util.Set;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class AlipaySofaNamespaceHandler extends NamespaceHandlerSupport {

    private String appName;

    /**
     * Getter method for property <tt>appName</tt>.
     *
     * @return property value of appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Setter method for property <tt>appName</tt>.
     *
     * @param appName value to be assigned to property appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void init() {
        registerBeanDefinitionParsers();
        registerBeanDefinitionDecorators();
    }

    private void registerBeanDefinitionParsers() {
        AlipayBeanDefinitionParserRegistry beanDefinitionParserRegistry = SofaFrameworkHolder.injector
            .getInstance(AlipayPluginServiceManager.class)
            .getAlipayBeanDefinitionParserRegistry(appName);
        // A null set skips only parser registration; init() still goes on to register the
        // async-init decorator.
        Set<BeanDefinitionParser> beanDefinitionParsers = beanDefinitionParserRegistry.getBeanDefinitionParsers();
        if (beanDefinitionParsers == null) {
            return;
        }
        for (BeanDefinitionParser beanDefinitionParser : beanDefinitionParsers) {
            // A parser without TagNameSupport has no tag name to be mapped to, so it is left out
            // without any error.
            if (!(beanDefinitionParser instanceof TagNameSupport)) {
                continue;
            }
            String tagName = ((TagNameSupport) beanDefinitionParser).supportTagName();
            // If two parsers report the same tag name, the one that comes later in the set's
            // iteration order replaces the earlier one.
            registerBeanDefinitionParser(tagName, beanDefinitionParser);
        }
    }

    private void registerBeanDefinitionDecorators() {
        registerBeanDefinitionDecoratorForAttribute("async-init",
            new AsyncInitBeanDefinitionDecorator(appName));
    }

}
