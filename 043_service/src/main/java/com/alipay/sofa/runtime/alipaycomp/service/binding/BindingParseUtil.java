/*
 * Turns binding XML elements into Binding objects for one bean. For each element it looks up a
 * converter by the element's local tag name in the application's converter factory, then hands the
 * element and a context describing the bean to that converter. Results keep input order; elements
 * whose tag has no converter are left out.
 */
package com.alipay.sofa.runtime.alipaycomp.service.binding;

import com.alipay.sofa.runtime.alipaycomp.spi.manager.AlipayPluginServiceManager;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverterFactory;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

public class BindingParseUtil {

    public static List<Binding> parseBinding(List<Element> bindingElements,
                                             ApplicationContext applicationContext,
                                             boolean isInBinding, String appName, String beanId) {
        // A null element list gives an empty list rather than null, and the plugin manager is not
        // looked up at all in that case.
        List<Binding> result = new ArrayList<>();
        if (bindingElements != null) {
            AlipayPluginServiceManager alipayPluginServiceManager = SofaFrameworkHolder.injector
                .getInstance(AlipayPluginServiceManager.class);
            AlipayBindingConverterFactory alipayBindingConverterFactory = alipayPluginServiceManager
                .getAlipayBindingConverterFactory(appName);
            for (Element bindingElement : bindingElements) {
                String tagName = bindingElement.getLocalName();
                AlipayBindingConverter bindingConverter = alipayBindingConverterFactory
                    .getBindingConverterByTagName(tagName);

                // Unknown tags are skipped silently, so a misspelled binding tag produces no
                // binding and no error.
                if (bindingConverter == null) {
                    continue;
                }
                BindingConverterContext bindingConverterContext = new BindingConverterContext();
                bindingConverterContext.setInBinding(isInBinding);
                bindingConverterContext.setApplicationContext(applicationContext);
                bindingConverterContext.setAppName(appName);
                bindingConverterContext.setBeanId(beanId);
                // applicationContext must be non-null whenever bindingElements is non-null,
                // because its class loader is read here for every element.
                bindingConverterContext.setAppClassLoader(applicationContext.getClassLoader());
                Binding binding = bindingConverter.convert(bindingElement,
                    bindingConverterContext);
                result.add(binding);
            }
        }
        return result;
    }

}
