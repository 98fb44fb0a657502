/*
 * Converts a sofa4 WS binding XML element into a WsBinding. convert(Element) goes straight to
 * convertBindingAttributes, which reads <compatible> children first. It then reads <global-attrs>
 * through the reference or service parser, chosen by the context direction, followed by <vip>,
 * <zproxy> and <overrideTypesList>. It passes the filled WsBindingParam to
 * convert(RpcBindingParam), which wraps the param in a WsBinding, resolves the address filter to a
 * RouteAddressFilter, and stamps the application name, bean id and rpc version "4.0". Numeric
 * settings are checked as digit-only strings; only address-wait-time is parsed to an int.
 */
package com.alipay.sofa.rpc.spring.binding.ws;

import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.api.binding.xfire.WsBinding;
import com.alipay.sofa.rpc.api.binding.xfire.WsBindingParam;
import com.alipay.sofa.rpc.spring.binding.AlipayCommonBindingConverter;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.alipay.sofa.service.api.route.RouteAddressFilter;
import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WsBindingConverter extends AlipayCommonBindingConverter {

    /**
     * Hyphenated local names of the elements read inside <compatible>.
     */
    public static final String WSDL_PORT   = "wsdl-port";      //$NON-NLS-1$

    public static final String SERVICE_URL = "service-url";    //$NON-NLS-1$

    @Override
    public WsBinding convert(RpcBindingParam bindingParam,
                              BindingConverterContext context) {
        WsBinding wsBinding = new WsBinding(bindingParam,
                                            context.isInBinding());
        convertParamCommon(wsBinding, bindingParam, context);

        // 设置xfire binding属性
        WsBindingParam param = (WsBindingParam) bindingParam;

        Object addressFilter = param.getAddressFilter();
        RouteAddressFilter routeAddressFilter = null;
        // There are three outcomes. A non-empty string with an application context is replaced by
        // that bean, cast to RouteAddressFilter. A RouteAddressFilter is kept. Anything else,
        // including an empty string, null, or a string without a context, leaves
        // routeAddressFilter null.
        if (addressFilter instanceof String) { //从bean里获取addressFilter
            String beanId = (String) addressFilter;
            if (!Strings.isNullOrEmpty(beanId)
                && context.getApplicationContext() != null) {
                routeAddressFilter = (RouteAddressFilter) context
                    .getApplicationContext().getBean((String) addressFilter);
            }
        } else if (addressFilter instanceof RouteAddressFilter) {
            routeAddressFilter = (RouteAddressFilter) addressFilter;
        }
        // 设置address filter
        param.setAddressFilter(routeAddressFilter);

        wsBinding.setAppName(context.getAppName());
        // The rpc version is fixed here for each binding this converter builds.
        wsBinding.setRpcVersion("4.0");
        wsBinding.setBeanId(context.getBeanId());

        return wsBinding;
    }

    @Override
    public WsBinding convert(Element element,
                             BindingConverterContext context) {
        return convertBindingAttributes(element, context);
    }

    @Override
    protected WsBinding convertBindingAttributes(Element element,
                                                 BindingConverterContext bindingConverterContext) {
        WsBindingParam wsBindingParam = new WsBindingParam();
        // <compatible>外带的配置处理
        convertWsCompatible(element, wsBindingParam);
        // <global-attrs>节点里的属性
        Element attributesElement = DomUtils.getChildElementByTagName(element,
                                                                      "global-attrs");
        if (attributesElement != null) {
            // The reference side reads the full set of HTTP client settings. The service side
            // reads only port, HTTP timeout, elastic timeout and cloud publishing.
            if (bindingConverterContext.isInBinding()) {
                doParseRefAttrElement(attributesElement, wsBindingParam);
            } else {
                doParseSerAttrElement(attributesElement, wsBindingParam);
            }
        }

        // <vip>节点
        Element vipElement = DomUtils.getChildElementByTagName(element, "vip");
        if (vipElement != null) {
            convertVIP(vipElement, wsBindingParam);
        }
        // <zproxy>节点
        Element zpElement = DomUtils.getChildElementByTagName(element, "zproxy");
        if (zpElement != null) {
            convertZP(zpElement, wsBindingParam);
        }
        Element overrideTypesElement = DomUtils.getChildElementByTagName(element, "overrideTypesList" );
        if (overrideTypesElement != null){
            doParserOverrideTypesListElement(overrideTypesElement,wsBindingParam);
        }
        // Every child element is optional; with none of them, the param is converted with its
        // defaults.
        return convert(wsBindingParam, bindingConverterContext);
    }


    private void convertVIP(Element vipElement,WsBindingParam param){
        String vip_only=vipElement.getAttribute("only");
        // Only the exact word "true" after trimming sets the flag; "TRUE" or "yes" leave it unset.
        if(!Strings.isNullOrEmpty(vip_only) && "true".equals(vip_only.trim())){
            param.setVipOnly(true);
        }
        String vip_enforce=vipElement.getAttribute("enforce");
        if(!Strings.isNullOrEmpty(vip_enforce) && "true".equals(vip_enforce.trim())){
            param.setVipEnforce(true);
        }
        String vip_url = vipElement.getAttribute("url");
        // A missing or empty url is ignored rather than rejected.
        if (!Strings.isNullOrEmpty(vip_url)) {
            param.setVipUrl(vip_url);
        }
    }

    private void convertZP(Element zpElement,WsBindingParam param){
        String zp_only = zpElement.getAttribute("only");
        if(!Strings.isNullOrEmpty(zp_only) && "true".equals(zp_only.trim())){
            param.setZpOnly(true);
        }
    }

    /**
     * <global-attrs> 节点属性处理
     *
     * @param attrElement
     * @param wsBindingParam
     */
    private void doParseRefAttrElement(Element attrElement,
                                       WsBindingParam wsBindingParam) {
        // Unlike the other values, this one is parsed to an int, with 0 when absent.
        wsBindingParam.setAddressWaitTime(getNumeric(attrElement,
                                                     "address-wait-time"));

        wsBindingParam.setRetryCount(getNumericProperty(attrElement,
                                                        "http.retry.count"));
        wsBindingParam.setHttpTimeout(getNumericProperty(attrElement,
                                                         "http.timeout"));

        wsBindingParam.setHttpConnectionTimeout(getNumericProperty(
                                                                   attrElement,
                                                                   "http.connection.timeout"));

        wsBindingParam
            .setHttpConnectionManagerTimeout(getNumericProperty(
                                                                attrElement,
                                                                "http.connection.manager.timeout"));

        wsBindingParam.setMaxConnPerHost(getNumericProperty(attrElement,
                                                            "max.connections.per.host"));

        wsBindingParam
            .setMaxTotalConnections(getNumericProperty(attrElement,
                                                       "max.total.connections"));

        // The reference side reads the plain "port" attribute here.
        wsBindingParam.setPort(getNumericProperty(attrElement,
                                                  "port"));

        String testURL = attrElement.getAttribute("test-url");
        // test-url is set only when non-empty, so an absent attribute keeps the param's existing
        // value.
        if (!Strings.isNullOrEmpty(testURL)) {
            wsBindingParam.setTestUrl(testURL);
        }

        // The filter is stored as the raw bean name and resolved later in convert.
        wsBindingParam.setAddressFilter(attrElement.getAttribute("addressFilter")); //$NON-NLS-1$
        wsBindingParam.setServiceListener(
                                          attrElement.getAttribute("serviceListener")); //$NON-NLS-1$
        // An absent attribute reads as "", which gives false.
        wsBindingParam.setTimeoutInMultiple(Boolean.valueOf(attrElement
            .getAttribute("timeout-in-multiple")));
    }

    /**
     * <global-attrs> 节点属性处理 发布端
     */
    private void doParseSerAttrElement(Element attrElement,
                                       WsBindingParam wsBindingParam) {
        wsBindingParam.setPort(getNumericProperty(attrElement,
                                                  "port"));
        wsBindingParam.setHttpTimeout(getNumericProperty(attrElement,
                                                         "http.timeout"));
        wsBindingParam.setElasticProxyTimeout(getNumericProperty(attrElement,
                                                                 "elastic.proxy.timeout"));
        wsBindingParam.setOnlyPublishInCloud(parsePublishInCloud(attrElement.getAttribute("onlyPublishInCloud")));
    }

    public BindingType supportBindingType() {
        return WsBinding.WS_BINDING_TYPE;
    }

    public String supportTagName() {
        return "binding." + WsBinding.WS_BINDING_TYPE.getType();
    }

    /**
     * Returns text, not a number: null when absent, the value when it is all digits, and a
     * RuntimeException naming the key for anything else, such as "-1", "1.5" or " 30".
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

    /**
     * Gives 0 for an absent attribute and the parsed int for digits. Digit strings beyond int
     * range, such as "3000000000", pass isNumeric but make Integer.parseInt throw
     * NumberFormatException.
     */
    private int getNumeric(Element element, String key) {
        String valueStr = element.getAttribute(key);
        if (Strings.isNullOrEmpty(valueStr)) {
            return 0;
        }
        if (StringUtils.isNumeric(valueStr)) {
            return Integer.parseInt(valueStr);
        } else {
            throw new RuntimeException(key + "属性配置格式错误");
        }
    }

    /**
     * <wsdl-port>  <service-url> 节点属性处理
     *
     * @param element
     * @param wsBindingParam
     */
    protected void convertWsCompatible(Element element,
                                       WsBindingParam wsBindingParam) {
        Element compatibleElement = DomUtils.getChildElementByTagName(element,
                                                                      "compatible");
        // Without <compatible> nothing is set. Inside it, only element children named service-url
        // or wsdl-port are read and their trimmed text stored; empty text is skipped.
        if (compatibleElement != null) {
            NodeList nodeList = compatibleElement.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String name = node.getLocalName();
                if (node instanceof Element) {
                    if (SERVICE_URL.equals(name)) {
                        String value = node.getTextContent();
                        if (!Strings.isNullOrEmpty(value)) {
                            wsBindingParam.setCompatibleServiceUrl(value
                                .trim());
                        }
                    } else if (WSDL_PORT.equals(name)) {
                        String value = node.getTextContent();
                        if (!Strings.isNullOrEmpty(value)) {
                            wsBindingParam
                                .setCompatibleWSDLPort(value.trim());
                        }

                    }
                }
            }
        }
    }
}
