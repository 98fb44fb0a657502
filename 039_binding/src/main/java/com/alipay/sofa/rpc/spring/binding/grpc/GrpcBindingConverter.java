/*
 * Parses a gRPC binding XML element into a GrpcBindingParam and turns it into a GrpcBinding. The
 * element convert builds the parameter, reads global-attrs, route and each method child in
 * document order, then defaults the client timeout. It then hands off to the parameter convert,
 * which runs the shared base conversion and stamps the app name and bean id. The context's
 * inBinding flag chooses the reference-side parsers when true and the service-side parsers
 * otherwise. Two optional Guice hooks can supply and post-process the parameter and method
 * objects; when unbound they stay null and plain objects are used.
 */
package com.alipay.sofa.rpc.spring.binding.grpc;

import com.alipay.sofa.rpc.api.binding.grpc.GrpcBinding;
import com.alipay.sofa.rpc.api.binding.grpc.GrpcBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.grpc.GrpcBindingParam;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.spring.binding.CommonBindingConverter;
import com.alipay.sofa.rpc.spring.binding.spi.BindingConverterHook;
import com.alipay.sofa.rpc.spring.binding.spi.BindingCovertMethodHook;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GrpcBindingConverter extends CommonBindingConverter<GrpcBindingParam, GrpcBinding> {

    /**
     * With optional injection this stays null when nothing is bound, hence the null checks before
     * each use.
     */
    @Inject(optional = true)
    private BindingConverterHook<GrpcBindingParam>   bindingConverterHook;

    @Inject(optional = true)
    private BindingCovertMethodHook<GrpcBindingMethodInfo> bindingCovertMethodHook;

    @Override
    public GrpcBinding convert(GrpcBindingParam bindingParam,
                               BindingConverterContext bindingConverterContext) {
        GrpcBinding binding = new GrpcBinding(bindingParam, bindingConverterContext.isInBinding());

        // The base conversion runs before app name and bean id are set, so it reads those from the
        // context, not the binding.
        convert(binding, bindingParam, bindingConverterContext);

        binding.setAppName(bindingConverterContext.getAppName());
        binding.setBeanId(bindingConverterContext.getBeanId());
        return binding;
    }

    @Override
    public GrpcBinding convert(Element element, BindingConverterContext bindingConverterContext) {
        // 创建BindingParam
        GrpcBindingParam param = new GrpcBindingParam();
        if (null != bindingConverterHook) {
            // The hook's parameter replaces the default one entirely; every later parse step
            // writes into it.
            param = bindingConverterHook.createParameter(element, bindingConverterContext);
        }

        boolean inBinding = bindingConverterContext.isInBinding();
        // 解析global-attrs
        Element attributesElement = DomUtils.getChildElementByTagName(element, "global-attrs");
        if (attributesElement != null) {
            if (inBinding) {
                parseRefAttrElement(attributesElement, param);
            } else {
                parseSerAttrElement(attributesElement, param);
            }
        }

        Element routeElement = DomUtils.getChildElementByTagName(element, "route");
        if (routeElement != null) {
            parseRouteElement(routeElement, param);
        }

        // Every direct element child whose local name is method is parsed; its namespace prefix is
        // not checked.
        final NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if ("method".equals(n.getLocalName())) {
                    Element methodElement = (Element) n;
                    if (inBinding) {
                        parseRefMethodInfo(methodElement, param);
                    } else {
                        parseSerMethodInfo(methodElement, param);
                    }
                }
            }
        }
        // Applies in both modes: with no positive timeout parsed, such as a missing attribute
        // yielding -10 and skipping the setter, the client timeout falls back to 3000.
        if (param.getClientTimeout() <= 0) {
            param.setClientTimeout(3000);
        }
        if (null != bindingConverterHook) {
            // The post-process hook sees the fully parsed parameter, including the defaulted
            // timeout.
            bindingConverterHook.postProcessParameter(param, element, bindingConverterContext);
        }
        return convert(param, bindingConverterContext);
    }

    @Override
    public BindingType supportBindingType() {
        return GrpcBinding.GRPC_BINDING_TYPE;
    }

    @Override
    public String supportTagName() {
        return "binding." + GrpcBinding.GRPC_BINDING_TYPE.getType();
    }

    /**
     * 解析路由（自定义）
     * 
     * @param element route标签
     * @param param 参数
     */
    protected void parseRouteElement(Element element, GrpcBindingParam param) {
        // DOM getAttribute returns an empty string for a missing attribute, so an absent
        // target-url leaves the parameter unchanged.
        String targetUrl = element.getAttribute("target-url");
        if (!Strings.isNullOrEmpty(targetUrl)) {
            param.setTargetUrl(targetUrl);
        }
    }

    /**
     * 解析reference的默认属性，reference与reference.method 都可以使用
     * @param attrElement 属性element
     * @param param 参数
     */
    protected void parseRefAttrElement(Element attrElement, GrpcBindingParam param) {
        long timeout = parseLong(attrElement.getAttribute("timeout"));
        if (timeout > 0) {
            param.setClientTimeout(timeout);
        }
        int addressWaitTime = parseInt(attrElement.getAttribute("address-wait-time"));
        // The -2 threshold accepts -1 and 0 but rejects the -10 sentinel. "-1" is set, while a
        // missing attribute parses to -10 and is skipped.
        if (addressWaitTime > -2) {
            param.setAddressWaitTime(addressWaitTime);
        }


        long connTimeout = parseLong(attrElement.getAttribute("connect.timeout"));
        if (connTimeout > 0) {
            param.setClientConnectionTimeout(connTimeout);
        }
        int connectNum = parseInt(attrElement.getAttribute("connect.num"));
        if (connectNum > 0) {
            param.setClientConnectionNum(connectNum);
        }
        int idleTimeout = parseInt(attrElement.getAttribute("idle.timeout"));
        if (idleTimeout > 0) {
            param.setClientIdleTimeout(idleTimeout);
        }
        int readIdleTimeout = parseInt(attrElement.getAttribute("idle.timeout.read"));
        if (readIdleTimeout > 0) {
            param.setClientReadIdleTimeout(readIdleTimeout);
        }

        String testURL = attrElement.getAttribute("test-url");
        if (!Strings.isNullOrEmpty(testURL)) {
            param.setTestUrl(testURL);
        }
        String genericInterface = attrElement.getAttribute("generic-interface");
        if (!Strings.isNullOrEmpty(genericInterface)) {
            param.setGenericInterface(genericInterface);
        }
        int retries = parseInt(attrElement.getAttribute("retries"));
        if (retries > 0) {
            param.setRetries(retries);
        }
        String type = attrElement.getAttribute("type");
        if (!Strings.isNullOrEmpty(type)) {
            param.setType(type);
        }
        String serviceListener = attrElement.getAttribute("serviceListener");
        if (!Strings.isNullOrEmpty(serviceListener)) {
            param.setServiceListener(serviceListener);
        }

        // Set unconditionally, so a missing attribute stores an empty string; the base
        // getSpringBean treats empty as not given.
        param.setCallbackClass(attrElement.getAttribute("callback-class"));
        param.setCallbackRef(attrElement.getAttribute("callback-ref"));
    }

    /**
     * 解析service的默认属性，service与service.method 都可以使用
     * @param attrElement 属性element
     * @param param 参数
     */
    protected void parseSerAttrElement(Element attrElement, GrpcBindingParam param) {
         // Service-side global attributes read only timeout; other reference attributes are
         // ignored here.
         long timeout = parseLong(attrElement.getAttribute("timeout"));
          if (timeout > 0) {
             param.setClientTimeout(timeout);
          }
    }

    /**
     * 解析service-method
     * @param methodElement service-method元素
     * @param param 参数
     */
    private void parseSerMethodInfo(Element methodElement, GrpcBindingParam param) {
        GrpcBindingMethodInfo method = new GrpcBindingMethodInfo();
        if (null != bindingCovertMethodHook) {
            method = bindingCovertMethodHook.creatMethodInfo();
        }

        method.setName(methodElement.getAttribute("name"));

        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            method.setTimeout(timeout);
        }

        if (null != bindingCovertMethodHook) {
            // false tells the hook this is a service-side method.
            bindingCovertMethodHook.postProcessMethodInfo(methodElement, method,false);
        }

        param.addMethodInfo(method);
    }

    /**
     * 解析reference.method
     * @param methodElement reference.method标签
     * @param param 参数
     */
    private void parseRefMethodInfo(Element methodElement, GrpcBindingParam param) {
        GrpcBindingMethodInfo method = new GrpcBindingMethodInfo();
        if (null != bindingCovertMethodHook) {
            method = bindingCovertMethodHook.creatMethodInfo();
        }

        method.setName(methodElement.getAttribute("name"));
        String type = methodElement.getAttribute("type");
        // A missing type defaults to sync.
        if (Strings.isNullOrEmpty(type)) {
            type = "sync";
        }
        method.setType(type);

        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            method.setTimeout(timeout);
        }

        int retries = parseInt(methodElement.getAttribute("retries"));
        if (retries > 0) {
            method.setRetries(retries);
        }

        // Callback attributes are read only when the type matches the callback code, ignoring
        // case. For other types they stay unset, so the base conversion leaves the handler null.
        if (InvokeType.CALLBACK.getCode().equalsIgnoreCase(method.getType())) {
            method.setCallbackClass(methodElement.getAttribute("callback-class"));
            method.setCallbackRef(methodElement.getAttribute("callback-ref"));
        }

        if (null != bindingCovertMethodHook) {
            // true tells the hook this is a reference-side method.
            bindingCovertMethodHook.postProcessMethodInfo(methodElement, method,true);
        }

        param.addMethodInfo(method);
    }

}
