/* Stand-in for the runtime core: extension points and extensions, kept as components of the application. */
package com.alipay.sofa.runtime.ext.spring.parser;

import com.alipay.sofa.runtime.ext.component.ExtensionComponent;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;
import com.alipay.sofa.runtime.spi.spring.TagNameSupport;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** {@code <extension bean="" point="">text</extension>}: the element's text is contributed to the point. */
public class ExtensionBeanDefinitionParser extends AbstractSingleBeanDefinitionParser implements
                                                                                      TagNameSupport {
    private static final ExtensionBeanDefinitionParser INSTANCE = new ExtensionBeanDefinitionParser();

    public static ExtensionBeanDefinitionParser getInstance() {
        return INSTANCE;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return ContributionBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        builder.addPropertyValue("bean", element.getAttribute("bean"));
        builder.addPropertyValue("point", element.getAttribute("point"));
        builder.addPropertyValue("contribution", element.getTextContent().trim());
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }

    @Override
    public String supportTagName() {
        return "extension";
    }

    public static class ContributionBean implements InitializingBean, SofaRuntimeContextAware {
        private String             bean;
        private String             point;
        private Object             contribution;
        private SofaRuntimeContext sofaRuntimeContext;

        public void setBean(String bean) {
            this.bean = bean;
        }

        public void setPoint(String point) {
            this.point = point;
        }

        public void setContribution(Object contribution) {
            this.contribution = contribution;
        }

        @Override
        public void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext) {
            this.sofaRuntimeContext = sofaRuntimeContext;
        }

        @Override
        public void afterPropertiesSet() {
            sofaRuntimeContext.getComponentManager().register(
                new ExtensionComponent(bean, point, contribution, sofaRuntimeContext));
        }
    }
}
