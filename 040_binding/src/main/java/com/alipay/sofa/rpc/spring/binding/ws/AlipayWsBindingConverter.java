/*
 * Converts a WS binding XML element into a WsBinding in the sofa3 style, where extra settings sit
 * under <compatible>. convertBindingAttributes builds a WsBindingParam and runs the inherited
 * compatible handling, then its own convertWsCompatible. It then reads <attributes> and
 * <overrideTypesList> and applies the inherited common binding parsing. Finally it hands the param
 * to convert, which wraps it in a WsBinding stamped with the application name and bean id from the
 * context. The same attribute set is read whether the binding refers to a service or publishes
 * one.
 */
package com.alipay.sofa.rpc.spring.binding.ws;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.api.binding.xfire.WsBinding;
import com.alipay.sofa.rpc.api.binding.xfire.WsBindingParam;
import com.alipay.sofa.rpc.spring.binding.AlipayCommonBindingConverter;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlipayWsBindingConverter extends AlipayCommonBindingConverter {

    /**
     * Local names of the child elements read inside <compatible>. These are camel-case, unlike the
     * hyphenated names in WsBindingConverter.
     */
    public static final String WSDL_PORT   = "wsdlPort";

    public static final String SERVICE_URL = "serviceUrl";

    public BindingType supportBindingType() {
        return WsBinding.WS_BINDING_TYPE;
    }

    public String supportTagName() {
        // The tag is "binding." followed by the binding type's own type string.
        return "binding." + WsBinding.WS_BINDING_TYPE.getType();
    }

    @Override
    public RpcBinding convert(RpcBindingParam bindingParam,
                              BindingConverterContext bindingConverterContext) {
        // The in/out direction comes from the context and is fixed when the binding is built.
        RpcBinding binding = new WsBinding(bindingParam,
                                           bindingConverterContext.isInBinding());
        convertParamCommon(binding, bindingParam, bindingConverterContext);
        binding.setAppName(bindingConverterContext.getAppName());
        binding.setBeanId(bindingConverterContext.getBeanId());
        return binding;
    }

    @Override
    protected RpcBinding convertBindingAttributes(Element element,
                                                  BindingConverterContext bindingConverterContext) {

        WsBindingParam xfireBindingParam = new WsBindingParam();
        // <compatible>外带的配置处理
        convertCompatible(element, xfireBindingParam);
        // Runs after convertCompatible and throws if <vip> is a direct child instead of being
        // nested in <compatible>.
        convertWsCompatible(element, xfireBindingParam);

        // <attributes>节点里的属性
        Element attributesElement = DomUtils.getChildElementByTagName(element,
                                                                      "attributes");
        if (attributesElement != null) {
            doParseAttrElement(attributesElement, xfireBindingParam);
        }
        Element overrideTypesElement = DomUtils.getChildElementByTagName(
                                                                         element,
                                                                         "overrideTypesList");
        if (overrideTypesElement != null) {
            doParserOverrideTypesListElement(overrideTypesElement,
                                             xfireBindingParam);
        }

        // Runs after the other parsers have filled the param, just before it is converted.
        convertBindingCommon(element, xfireBindingParam);
        return convert(xfireBindingParam, bindingConverterContext);
    }

    /**
     * 属性解析的方法
     * 
     * @param attrElement
     * @param xfireBindingParam
     */
    protected void doParseAttrElement(Element attrElement,
                                      WsBindingParam xfireBindingParam) {
        // Each numeric value is kept as a string. An absent value gives null, digits alone pass,
        // and anything with a sign, point or space throws.
        xfireBindingParam.setRetryCount(getNumericProperty(attrElement,
                                                           "http.retry.count"));
        xfireBindingParam.setHttpTimeout(getNumericProperty(attrElement,
                                                            "http.timeout"));
        xfireBindingParam.setHttpConnectionTimeout(getNumericProperty(attrElement,
                                                                      "http.connection.timeout"));
        xfireBindingParam.setHttpConnectionManagerTimeout(
                getNumericProperty(attrElement, "http.connection.manager.timeout"));
        xfireBindingParam.setMaxConnPerHost(getNumericProperty(attrElement,
                                                               "max.connections.per.host"));
        xfireBindingParam.setMaxTotalConnections(getNumericProperty(
                                                                    attrElement,
                                                                    "max.total.connections"));
        // The port comes from a long dotted attribute name, not a plain port attribute.
        xfireBindingParam.setPort(getNumericProperty(attrElement,
                                                     "sofa.service.binding.ws.core.port"));
        xfireBindingParam.setAddressFilter(attrElement.getAttribute("addressFilter")); //$NON-NLS-1$
        xfireBindingParam.setServiceListener(attrElement.getAttribute("serviceListener")); //$NON-NLS-1$
        // An absent attribute reads as "", which gives false.
        xfireBindingParam.setTimeoutInMultiple(Boolean.valueOf(attrElement.getAttribute("timeout-in-multiple")));
        xfireBindingParam.setElasticProxyTimeout(getNumericProperty(attrElement,
                                                                    "elastic.proxy.timeout"));
        xfireBindingParam.setOnlyPublishInCloud(parsePublishInCloud(attrElement.getAttribute("onlyPublishInCloud")));
    }

    /**
     * Returns the raw text, not a number. StringUtils.isNumeric accepts only digits, so "30"
     * passes while "-1" or "1.5" raise a RuntimeException naming the key.
     */
    private String getNumericProperty(Element element, String key) {
        String valueStr = element.getAttribute(key);
        if (Strings.isNullOrEmpty(valueStr)) {
            return null;
        }
        if (StringUtils.isNumeric(valueStr)) {
            return valueStr;
        } else {
            throw new RuntimeException(key + "属性配置格式错误");
        }
    }

    protected void convertWsCompatible(Element element,
                                       WsBindingParam wsBindingParam) {
        Element vipElement = DomUtils.getChildElementByTagName(element, "vip"); //$NON-NLS-1$

        // the <vip/> element must be nested in the <compatible/> element
        if (vipElement != null) {
            throw new IllegalArgumentException(
                                               "In sofa3 schema, <vip /> element should be used with <compatible /> element!");
        }

        Element compatibleElement = DomUtils.getChildElementByTagName(element,
                                                                      "compatible");
        if (compatibleElement != null) {
            // Walks every child node but acts only on elements; text and comment nodes between
            // them are skipped.
            NodeList nodeList = compatibleElement.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                // getLocalName is null for nodes built without namespace support, and then no
                // branch matches.
                String name = node.getLocalName();
                if (node instanceof Element) {
                    if (SERVICE_URL.equals(name)) {
                        String value = node.getTextContent();
                        if (!Strings.isNullOrEmpty(value)) {
                            // The text is trimmed before it is stored, so whitespace around the
                            // URL is dropped. Empty text is ignored.
                            wsBindingParam.setCompatibleServiceUrl(value.trim());
                        }
                    } else if (WSDL_PORT.equals(name)) {
                        String value = node.getTextContent();
                        if (!Strings.isNullOrEmpty(value)) {
                            wsBindingParam.setCompatibleWSDLPort(value.trim());
                        }

                    }
                }
            }
        }
    }
}
