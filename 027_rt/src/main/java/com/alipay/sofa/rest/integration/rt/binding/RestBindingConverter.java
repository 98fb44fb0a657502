/*
 * Turns a REST binding, given either as a parameter object or as an XML element, into a
 * RestBinding. For XML it starts from the enclosing bean id, and for a service binding that is all
 * it does. For a reference it reads the param, vip, direct-access, method, global-attrs and route
 * child tags into a RestBindingParam. It then passes the result to each
 * ReferenceDefinitionPostProcessor in the SpringRestGuice injector's set before wrapping it.
 * supportTagName ties the converter to the tag "binding." plus the binding type name.
 */
package com.alipay.sofa.rest.integration.rt.binding;

import com.alipay.sofa.rest.api.client.reference.InvokeType;
import com.alipay.sofa.rest.client.reference.MethodMetadata;
import com.alipay.sofa.rest.client.reference.Parameter;
import com.alipay.sofa.rest.spi.client.ReferenceDefinitionPostProcessor;
import com.alipay.sofa.rest.spring.module.SpringRestGuice;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import java.util.List;
import java.util.Set;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * RestBindingConverter
 */
public class RestBindingConverter implements AlipayBindingConverter<RestBindingParam, RestBinding> {

    @Override
    public RestBinding convert(RestBindingParam bindingParam,
                               BindingConverterContext bindingConverterContext) {
        return new RestBinding(bindingParam);
    }

    @Override
    public RestBinding convert(Element element, BindingConverterContext bindingConverterContext) {
        RestBindingParam bindingParam = new RestBindingParam();
        // The id defaults to the bean id of the enclosing service or reference.
        bindingParam.setId(bindingConverterContext.getBeanId());
        // A service binding takes no child tags: the adapter publishes the target as it is.
        if (!bindingConverterContext.isInBinding()) {
            return convert(bindingParam, bindingConverterContext);
        }
        // 解析param标签
        Parameter parameter = resolveParamTag(DomUtils.getChildElementByTagName(element, "param"));
        if (parameter != null) {
            bindingParam.setReferenceParam(parameter);
        }
        // 解析vip标签
        Element vip = DomUtils.getChildElementByTagName(element, "vip");
        // The base path can be set three times, and the last one wins: vip, then direct-access,
        // then route. For example, vip base-path "/a" followed by route target-url "/b" leaves
        // "/b".
        if (vip != null) {
            bindingParam.setBasePath(vip.getAttribute("base-path"));
        }
        // 解析direct-access标签
        Element directAccessEle = DomUtils.getChildElementByTagName(element, "direct-access");
        if (directAccessEle != null) {
            bindingParam.setBasePath(directAccessEle.getAttribute("base-path"));
            // The port must parse as an int. A missing or non-numeric port attribute throws
            // NumberFormatException and aborts the conversion.
            bindingParam.setFixedPort(Integer.parseInt(directAccessEle.getAttribute("port")));
        }
        // 解析method标签
        List<Element> mtdElements = DomUtils.getChildElementsByTagName(element, "method");
        resolveMtdTag(bindingParam, mtdElements);
        // 解析global-attrs标签
        Element globalAttrs = DomUtils.getChildElementByTagName(element, "global-attrs");
        if (globalAttrs != null) {
            // A missing or empty test-url leaves the test URL unset instead of clearing it.
            if (!Strings.isNullOrEmpty(globalAttrs.getAttribute("test-url"))) {
                bindingParam.setTestURL(globalAttrs.getAttribute("test-url"));
            }
        }
        // 解析route标签
        Element route = DomUtils.getChildElementByTagName(element, "route");
        if (route != null) {
            if (!Strings.isNullOrEmpty(route.getAttribute("target-url"))) {
                // 将base-path设置为target-url
                bindingParam.setBasePath(route.getAttribute("target-url"));
            }
        }
        // The processor set is fetched from the injector on each XML reference conversion. It runs
        // after every tag is parsed, so the processors see, and may change, the final parameter.
        Provider<Set<ReferenceDefinitionPostProcessor>> rdppProvider = SpringRestGuice
            .getSingleton().getInjector()
            .getProvider(Key.get(new TypeLiteral<Set<ReferenceDefinitionPostProcessor>>() {
            }));
        // 执行RDPP
        for (ReferenceDefinitionPostProcessor referenceDefinitionPostProcessor : rdppProvider.get()) {
            referenceDefinitionPostProcessor.postProcessAfterParsedReferenceDefinition(bindingParam);
        }
        return convert(bindingParam, bindingConverterContext);
    }

    private void resolveMtdTag(RestBindingParam bindingParam, List<Element> mtdElements) {
        // A null or empty list registers no method metadata.
        if (mtdElements != null && !mtdElements.isEmpty()) {
            for (Element mtde : mtdElements) {
                MethodMetadata md = new MethodMetadata();
                md.setName(mtde.getAttribute("name"));
                // Only the first nested param counts. A method without one is still registered,
                // with its name only.
                Element paramElement = DomUtils.getChildElementByTagName(mtde, "param");
                Parameter parameter = resolveParamTag(paramElement);
                if (parameter != null) {
                    md.setMtdParam(parameter);
                }
                bindingParam.registerMethodMetadata(md);
            }
        }
    }

    /**
     * Returns null only when the element is absent. A param tag without invoke-type yields a
     * Parameter with its invoke type left unset.
     */
    private Parameter resolveParamTag(Element paramElement) {
        if (paramElement == null) {
            return null;
        }
        Parameter parameter = new Parameter();
        String invokeType = paramElement.getAttribute("invoke-type");
        if (!Strings.isNullOrEmpty(invokeType)) {
            try {
                // Matching ignores case because the value is upper-cased first. A value that names
                // no InvokeType constant throws, and the original exception is replaced by one
                // without a cause.
                parameter.setInvokeType(InvokeType.valueOf(invokeType.toUpperCase()));
            } catch (Throwable e) {
                throw new RuntimeException("param invokeType is illegal!");
            }

        }
        return parameter;
    }

    @Override
    public BindingType supportBindingType() {
        return RestBinding.REST_BINDING_TYPE;
    }

    @Override
    public String supportTagName() {
        // This tag name is how the converter is picked for XML binding elements of the REST type.
        return "binding." + RestBinding.REST_BINDING_TYPE.getType();
    }
}
