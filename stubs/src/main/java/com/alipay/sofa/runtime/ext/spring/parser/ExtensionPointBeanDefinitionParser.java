/* Stand-in for the runtime core: extension points and extensions, kept as components of the application. */
package com.alipay.sofa.runtime.ext.spring.parser;

import com.alipay.sofa.runtime.ext.component.ExtensionPointComponent;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** {@code <extension-point name="" ref=""/>}: the referenced bean becomes an extension point. */
public class ExtensionPointBeanDefinitionParser extends AbstractSingleBeanDefinitionParser
                                                                                         implements
                                                                                         TagNameSupport {
    private static final ExtensionPointBeanDefinitionParser INSTANCE = new ExtensionPointBeanDefinitionParser();

    public static ExtensionPointBeanDefinitionParser getInstance() {
        return INSTANCE;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return PointBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addPropertyValue("name", element.getAttribute("name"));
        builder.addPropertyReference("target", element.getAttribute("ref"));
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }

    @Override
    public String supportTagName() {
        return "extension-point";
    }

    public static class PointBean implements InitializingBean, SofaRuntimeContextAware {
        private String             name;
        private Object             target;
        private SofaRuntimeContext sofaRuntimeContext;

        public void setName(String name) {
            this.name = name;
        }

        public void setTarget(Object target) {
            this.target = target;
        }

        @Override
        public void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext) {
            this.sofaRuntimeContext = sofaRuntimeContext;
        }

        @Override
        public void afterPropertiesSet() {
            sofaRuntimeContext.getComponentManager().register(
                new ExtensionPointComponent(name, target, sofaRuntimeContext));
        }
    }
}
