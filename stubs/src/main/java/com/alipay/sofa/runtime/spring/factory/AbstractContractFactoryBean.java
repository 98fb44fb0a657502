/* Stand-in for the runtime core: the factory beans behind the service and reference XML tags. */
package com.alipay.sofa.runtime.spring.factory;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.spring.BindingConverterFactoryCreator;
import com.alipay.sofa.runtime.spi.spring.SofaRuntimeContextAware;
import com.alipay.sofa.runtime.spring.namespace.SofaNamespaceHandlerResolver;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** The common part of a service or reference tag: interface, unique id and the binding elements. */
public abstract class AbstractContractFactoryBean implements FactoryBean, InitializingBean,
                                                 ApplicationContextAware, SofaRuntimeContextAware {
    protected String                 id;
    protected String                 beanId;
    protected String                 uniqueId = "";
    protected String                 interfaceType;
    protected String                 documentEncoding;
    protected List<TypedStringValue> elements = new ArrayList<TypedStringValue>();
    protected ApplicationContext     applicationContext;
    protected SofaRuntimeContext     sofaRuntimeContext;

    protected abstract boolean isInBinding();

    /** Each binding element goes to the application's converter of its tag (a module's: its creator's). */
    @SuppressWarnings("unchecked")
    protected List<Binding> parseBindings(List<Element> parseElements, ApplicationContext appContext,
                                          boolean isInBinding) {
        List<Binding> result = new ArrayList<Binding>();
        BindingConverterFactoryCreator creator = SofaNamespaceHandlerResolver
            .moduleCreator(BindingConverterFactoryCreator.class);
        BindingConverterFactory factory = creator != null ? creator
            .createBindingConverter(sofaRuntimeContext.getAppName()) : SofaFrameworkHolder.injector
            .getInstance(PluginServiceManager.class)
            .getBindingConverterFactory(sofaRuntimeContext.getAppName());
        for (Element element : parseElements) {
            BindingConverter converter = factory.getBindingConverterByTagName(element.getLocalName());
            if (converter == null) {
                continue;
            }
            BindingConverterContext context = new BindingConverterContext();
            context.setInBinding(isInBinding);
            context.setApplicationContext(appContext);
            context.setAppName(sofaRuntimeContext.getAppName());
            context.setBeanId(beanId);
            context.setAppClassLoader(appContext.getClassLoader());
            result.add(converter.convert(element, context));
        }
        return result;
    }

    protected List<Binding> getBindings() {
        List<Element> parsed = new ArrayList<Element>();
        for (TypedStringValue value : elements) {
            try {
                Element element = namespaceAware().newDocumentBuilder().parse(new InputSource(new StringReader(value.getValue())))
                    .getDocumentElement();
                parsed.add(element);
            } catch (Exception e) {
                throw new ServiceRuntimeException("can not parse " + value.getValue(), e);
            }
        }
        return parseBindings(parsed, applicationContext, isInBinding());
    }

    private static DocumentBuilderFactory namespaceAware() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    public Class<?> getInterfaceClass() {
        try {
            ClassLoader loader = applicationContext == null ? Thread.currentThread()
                .getContextClassLoader() : applicationContext.getClassLoader();
            return Class.forName(interfaceType, false, loader);
        } catch (ClassNotFoundException e) {
            throw new ServiceRuntimeException("interface " + interfaceType + " not found", e);
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBeanId(String beanId) {
        this.beanId = beanId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setDocumentEncoding(String documentEncoding) {
        this.documentEncoding = documentEncoding;
    }

    public void setElements(List<TypedStringValue> elements) {
        this.elements = elements;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void setSofaRuntimeContext(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
