/*
 * Turns a Spring XML binding element into an RpcBinding. convert hands the element to the abstract
 * convertBindingAttributes, which a protocol subclass implements. The subclass reads the XML into
 * a param object, runs convertBindingCommon for shared attributes and the <compatible> block, and
 * then calls convertParamCommon to copy filter config, registries, service listener and original
 * class across. The parse helpers map empty input to sentinels (-10 for numbers, false for
 * booleans), so callers can tell an unset value from a real one. getSpringBean resolves an object
 * by bean id first and falls back to instantiating a class name through the app class loader.
 */
package com.alipay.sofa.rpc.spring.binding;

import com.alipay.sofa.rpc.api.binding.AlipayRpcBindingParam;
import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.api.binding.xfire.WsBindingParam;
import com.alipay.sofa.rpc.common.utils.RpcGuiceClassCreator;
import com.alipay.sofa.rpc.core.exception.SofaRpcRuntimeException;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.alipay.sofa.service.api.ServiceListener;
import com.google.common.base.Strings;

import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * binding converter 的common实现
 *
 */
public abstract class AlipayCommonBindingConverter implements
                                                  AlipayBindingConverter<RpcBindingParam, RpcBinding> {

    public static final String         ATTRIBUTES               = "attributes";
    public static final String         COMPATIBLE               = "compatible";
    public static final String         VIP                      = "vip";
    public static final String         TAG_ADDRESSFILTER        = "addressFilter";
    public static final String         TAG_SERVICELISTENER      = "serviceListener";
    public static final String         TAG_TIMEOUT_IN_MULTIPLE  = "timeout-in-multiple";

    //常量定义
    private final static Log           LOGGER                   = LogFactory
                                                                    .getLog(AlipayCommonBindingConverter.class);
    /**
     * Thrown by convertCompatible when <vip> is a direct child of the binding element rather than
     * nested inside <compatible>.
     */
    public static final String         VIP_ERROR_MSG            = "In sofa3 schema, <vip /> element should be used with <compatible /> element!";

    @Override
    public RpcBinding convert(Element element,
                              BindingConverterContext bindingConverterContext) {

        // The subclass does all the work: it parses the element and builds the binding in one
        // call.
        RpcBinding rpcBinding = convertBindingAttributes(element, bindingConverterContext);

        return rpcBinding;
    }

    /**
     * Copies settings shared by every protocol from the param onto the binding, and resolves
     * values that were left as strings during XML parsing. It needs a context whose application
     * context can supply beans and bean definitions.
     */
    protected void convertParamCommon(RpcBinding binding,
                                      RpcBindingParam param,
                                      BindingConverterContext bindingConverterContext) {
        //共有属性
        if (param.getSofaFilterConfig() != null) {
            binding.setSofaFilterConfig(param.getSofaFilterConfig());
        }

        // With no registries on the param (null or an empty list), registries come from the
        // Guice-provided cache service: configured registries if any are configured, otherwise the
        // defaults.
        if (param.getRpcRegistries() == null || param.getRpcRegistries().size() <= 0) {
            RpcRegistryCacheService rpcRegistryCacheService = (RpcRegistryCacheService) RpcGuiceClassCreator
                .getGuiceInjectClass(RpcRegistryCacheService.class);

            if (rpcRegistryCacheService.isConfigedRpcRegistry()) {
                binding.setRpcRegistries(rpcRegistryCacheService.getConfigedRpcRegistries());
            } else {
                binding.setRpcRegistries(rpcRegistryCacheService.getDefaultRpcRegistries());
            }
        } else {
            binding.setRpcRegistries(param.getRpcRegistries());
        }

        // During XML parsing the listener is stored as a bean id string. Here it is replaced with
        // the bean of that id. With no application context or an empty id it becomes null, so an
        // empty listener attribute ends up as null.
        if (param.getServiceListener() != null
            && param.getServiceListener().getClass() == String.class) {
            String serviceListenerId = (String) param.getServiceListener();
            ServiceListener serviceListener = null;
            if (bindingConverterContext.getApplicationContext() != null
                && !Strings.isNullOrEmpty(serviceListenerId)) {
                serviceListener = (ServiceListener) bindingConverterContext.getApplicationContext()
                    .getBean(serviceListenerId);
            }
            param.setServiceListener(serviceListener);
        }

        Class originalClass = null;
        // The original class is looked up only when the context names a bean id, and only for
        // GenericBeanDefinition instances. For any other definition type the param's original
        // class is left untouched.
        if (!Strings.isNullOrEmpty(bindingConverterContext.getBeanId())) {
            ConfigurableListableBeanFactory beanFactory = (ConfigurableListableBeanFactory) bindingConverterContext
                .getApplicationContext().getAutowireCapableBeanFactory();
            BeanDefinition bd = beanFactory.getBeanDefinition(bindingConverterContext.getBeanId());
            if (bd instanceof GenericBeanDefinition) {

                GenericBeanDefinition genericBeanDefinition = (GenericBeanDefinition) bd;
                // A class already resolved on the definition is preferred. Otherwise the class
                // name is loaded and initialised through the app class loader, and any loading
                // failure is wrapped in SofaRpcRuntimeException.
                if (genericBeanDefinition.hasBeanClass()) {
                    originalClass = genericBeanDefinition.getBeanClass();
                } else if (genericBeanDefinition.getBeanClassName() != null) {
                    try {
                        originalClass = Class.forName(genericBeanDefinition.getBeanClassName(),
                            true, bindingConverterContext.getAppClassLoader());
                    } catch (Exception ex) {
                        throw new SofaRpcRuntimeException("get origin class error, ", ex);
                    }
                }

                // This runs even when the definition has neither a class nor a class name, in
                // which case originalClass is set to null.
                param.setOriginalClass(originalClass);

            }
        }
    }

    /**
     * Binding公用部分属性配置
     *
     * @param element
     * @param param
     */
    protected void convertBindingCommon(Element element, AlipayRpcBindingParam param) {

        // Attributes are matched by local name, and unknown names are ignored. For example,
        // vip_only=" true " is trimmed to "true" and sets vipOnly, while vip_only="false" leaves
        // the param unchanged.
        NamedNodeMap attributes = element.getAttributes();
        for (int x = 0; x < attributes.getLength(); x++) {

            Attr attribute = (Attr) attributes.item(x);
            String localName = attribute.getLocalName();
            if ("vip_only".equals(localName)) {

                String vipOnly = attribute.getValue();

                if (!Strings.isNullOrEmpty(vipOnly) && "true".equals(vipOnly.trim())) {
                    param.setVipOnly(true);
                }

            } else if ("port".equals(localName)) {
                String port = attribute.getValue();

                // A value that is only whitespace is ignored, but a value that is kept is stored
                // untrimmed.
                if (port != null && !port.trim().equals("")) {
                    param.setPort(port);
                }
            } else if ("testURL".equals(localName)) {
                String testURL = attribute.getValue();

                if (testURL != null && !testURL.trim().equals("")) {
                    param.setTestUrl(testURL);
                }
            } else if (TAG_ADDRESSFILTER.equals(localName)) {
                String addressFilter = attribute.getValue();
                if (addressFilter != null && addressFilter.length() > 0) {
                    param.setAddressFilter(addressFilter);
                }
            } else if (TAG_SERVICELISTENER.equals(localName)) {
                String serviceListener = attribute.getValue();
                if (serviceListener != null && serviceListener.length() > 0) {
                    param.setServiceListener(serviceListener);
                }
            } else if (TAG_TIMEOUT_IN_MULTIPLE.equals(localName)) {
                String timeoutInMultiple = attribute.getValue();
                if (timeoutInMultiple != null && timeoutInMultiple.length() > 0) {
                    // Boolean.valueOf gives true only for "true", in any case; any other non-empty
                    // value sets false.
                    param.setTimeoutInMultiple(Boolean.valueOf(timeoutInMultiple));
                }
            } else if ("zproxy_only".equals(localName)) {
                String zp_only = attribute.getValue();

                if (!Strings.isNullOrEmpty(zp_only) && "true".equals(zp_only.trim())) {
                    param.setZpOnly(true);
                }

            }
        }

        // The <compatible> block is parsed after the element's own attributes.
        convertCompatible(element, param);

    }

    /**
     * 对兼容性配置进行解析
     *
     * @param element
     * @param param
     * @throws IllegalArgumentException
     */
    protected void convertCompatible(Element element, AlipayRpcBindingParam param) {

        // getChildElementByTagName looks only at direct children and returns the first match or
        // null.
        Element compatible = DomUtils.getChildElementByTagName(element, COMPATIBLE);

        Element vip = DomUtils.getChildElementByTagName(element, VIP);

        // Only a <vip> nested inside <compatible> is accepted. A direct child <vip> is rejected
        // before anything else is read.
        if (vip != null) {
            throw new IllegalArgumentException(VIP_ERROR_MSG);
        }

        if (compatible != null) {
            NodeList compatibleChildrens = compatible.getChildNodes();

            for (int i = 0; i < compatibleChildrens.getLength(); i++) {
                Node item = compatibleChildrens.item(i);
                String localName = item.getLocalName();

                // enforce="true" (after trimming) sets vipEnforce. Because it is checked inside
                // the loop, it applies only when <compatible> has at least one child node, and a
                // text node counts.
                String vip_enforce = compatible.getAttribute("enforce");

                if (!Strings.isNullOrEmpty(vip_enforce) && "true".equals(vip_enforce.trim())) {

                    param.setVipEnforce(true);
                }

                if (item instanceof Element) {

                    // Each <vip> element child sets vipUrl to its trimmed text, so when there are
                    // several, the last non-empty one wins.
                    if (VIP.equals(localName)) {
                        String vipUrl = item.getTextContent();

                        if (!Strings.isNullOrEmpty(vipUrl)) {
                            param.setVipUrl(vipUrl.trim());
                        }
                    }

                }

            }
        }

    }

    /**
     * 配置binding属性
     * @param element
     * @param bindingConverterContext
     * @return
     */
    protected abstract RpcBinding convertBindingAttributes(Element element,
                                                           BindingConverterContext bindingConverterContext);

    /**
     * 字符串转化成为long
     *
     * @param longStr 待解析字符串
     * @return 解析后的数值（如果没有配置，默认为-10）
     */
    public long parseLong(String longStr) {
        // A null or empty string returns the -10 sentinel. Callers test for > 0 or >= 0, so -10
        // means unset. Non-numeric text throws NumberFormatException.
        if (!Strings.isNullOrEmpty(longStr)) {
            return Long.parseLong(longStr);
        } else {
            return -10;
        }
    }

    /**
     * 字符串转化成为int
     *
     * @param intStr 待解析字符串
     * @return 解析后的数值（如果没有配置，默认为-10）
     */
    public int parseInt(String intStr) {
        if (!Strings.isNullOrEmpty(intStr)) {
            return Integer.parseInt(intStr);
        } else {
            return -10;
        }
    }

    /**
     * 字符串转化成为Boolean
     *
     * @param booleanStr 待解析字符串
     * @return 解析后的数值（如果没有配置，默认为false）
     */
    public boolean parseBoolean(String booleanStr) {
        // Boolean.parseBoolean returns true only for "true" in any case. Empty input gives false.
        if (!Strings.isNullOrEmpty(booleanStr)) {
            return Boolean.parseBoolean(booleanStr);
        } else {
            return false;
        }
    }

    /**
     * 根据ref获取spring bean，否则根据class创建实例
     * @param ref
     * @param clazz
     * @param applicationContext
     * @param classLoader
     * @param appName
     * @return
     */
    public Object getSpringBean(String ref, String clazz, ApplicationContext applicationContext,
                                ClassLoader classLoader, String appName) {
        Object handler = null;
        // ref takes priority over clazz. If ref is set but there is no application context, error
        // 04006 is logged and null is returned without trying clazz. When both are empty the
        // result is null.
        if (!Strings.isNullOrEmpty(ref)) {

            if (applicationContext == null) {
                LOGGER.e(appName, "04006", new Object[] { ref });
            } else {
                handler = applicationContext.getBean(ref);
            }
        } else if (!Strings.isNullOrEmpty(clazz)) {

            handler = newInstance(clazz, classLoader, appName);

        }
        return handler;
    }

    /**
     * 创建实例
     *
     * @param clz
     * @param loader
     * @param appName
     * @return
     */
    protected Object newInstance(String clz, ClassLoader loader, String appName) {
        if (Strings.isNullOrEmpty(clz)) {
            return null;
        }
        try {
            // Loads and initialises the class, then calls its no-arg constructor. Any failure is
            // logged under code 02107 and rethrown as a RuntimeException whose message is built
            // from the same code.
            return Class.forName(clz, true, loader).newInstance();
        } catch (Exception e) {
            LOGGER.e(appName, e, "02107", new Object[] { clz });
            throw new RuntimeException(LogCodes.getLog("02107", new Object[] { clz }), e);
        }
    }

    /**
     * 解析overrideTypes
     * @param methodElement
     * @param entity
     */

    protected void doParserOverrideTypesListElement(Element methodElement, WsBindingParam entity) {
        // Joins the text of each direct <value> child with commas and drops the trailing comma.
        // For example, values a and b give "a,b". With no <value> children, overrideTypes is left
        // unchanged.
        List<Element> valueList = DomUtils.getChildElementsByTagName(methodElement, "value");
        if (valueList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Element ele : valueList) {
                sb.append(ele.getTextContent()).append(",");
            }

            entity.setOverrideTypes(sb.toString().substring(0, sb.length() - 1));
        }
    }

    /**
     * 解析发布是否仅在云端
     * @param value
     * @return
     */
    protected boolean parsePublishInCloud(String value) {
        // Only true or false are accepted, compared case-insensitively, so "TRUE" is lowercased
        // and returns true. Any other non-empty value throws IllegalArgumentException, and null or
        // empty returns false.
        if (value != null && value.length() > 0) {
            value = value.toLowerCase();
            if (value.equals("true") || value.equals("false")) {
                return Boolean.parseBoolean(value);
            }
            throw new IllegalArgumentException("onlyPublishInCloud的值只能设置为true或false.");
        }
        return false;
    }
}
