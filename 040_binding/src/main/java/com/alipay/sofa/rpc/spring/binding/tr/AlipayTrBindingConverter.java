/*
 * Builds TR bindings from binding.tr elements. convertBindingAttributes fills an
 * AlipayTrBindingParam in stages: the attributes block, method elements, callback and sync-tx
 * handler elements, group id and the default timeout. It chooses reference-side or service-side
 * parsers from context.isInBinding(), then applies the shared attribute and <compatible> parsing
 * and passes the param to convert. convert wraps the param in a TrBinding, applies the shared
 * settings, and replaces class names and bean ids with live objects for callback handlers, the
 * sync-tx handler and the address filter. One param object is filled and then resolved in place
 * throughout.
 */
package com.alipay.sofa.rpc.spring.binding.tr;

import com.alibaba.common.lang.StringUtil;
import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.RpcBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.spring.binding.AlipayCommonBindingConverter;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * tr binding.
 *
 */
public class AlipayTrBindingConverter extends AlipayCommonBindingConverter {

    @Override
    public RpcBinding convert(RpcBindingParam rpcBindingParam, BindingConverterContext context) {
        // The TrBinding is built from the param before handlers are resolved. convertParamCommon
        // also swaps the service listener id on the param for its bean.
        TrBinding binding = new TrBinding((TrBindingParam) rpcBindingParam, context.isInBinding());
        convertParamCommon(binding, rpcBindingParam, context);
        AlipayTrBindingParam param = (AlipayTrBindingParam) rpcBindingParam;

        // A handler already on the param is kept. Otherwise it is looked up by ref, then by class,
        // and it can end up null when neither is set.
        if (param.getCallbackHandler() == null) {
            Object callbackHandler = getSpringBean(param.getCallbackRef(),
                param.getCallbackClass(), context.getApplicationContext(),
                context.getAppClassLoader(), context.getAppName());
            param.setCallbackHandler(callbackHandler);
        }
        // Each method's callback handler is resolved the same way as the binding-level one, from
        // its own callback-ref and callback-class.
        for (TrBindingMethodInfo mi : param.getMethodInfos()) {
            Object callbackHandler = mi.getCallbackHandler();
            if (callbackHandler == null) {
                callbackHandler = getSpringBean(mi.getCallbackRef(), mi.getCallbackClass(),
                    context.getApplicationContext(), context.getAppClassLoader(),
                    context.getAppName());
                mi.setCallbackHandler(callbackHandler);
            }
        }

        // The sync-tx handler is resolved the same way, and the result is always written back,
        // even when it is null.
        Object syncTxHandler = param.getSyncTxHandler();
        if (syncTxHandler == null) {
            syncTxHandler = getSpringBean(param.getSyncTxHandlerBeanRef(),
                param.getSyncTxHandlerClass(), context.getApplicationContext(),
                context.getAppClassLoader(), context.getAppName());
        }
        param.setSyncTxHandler(syncTxHandler);

        // An address filter parsed from XML is a bean id string and is replaced here by that bean.
        // A blank id or a missing application context gives null. A non-String value passes
        // through unchanged.
        Object addressFilter = param.getAddressFilter();
        if (addressFilter instanceof String) {
            if (StringUtil.isNotBlank((String) addressFilter)
                && context.getApplicationContext() != null) {
                addressFilter = context.getApplicationContext().getBean(
                    (String) param.getAddressFilter());
            } else {
                addressFilter = null;
            }
        }
        param.setAddressFilter(addressFilter);

        binding.setAppName(context.getAppName());
        binding.setBeanId(context.getBeanId());

        return binding;
    }

    @Override
    protected RpcBinding convertBindingAttributes(Element element,
                                                  BindingConverterContext bindingConverterContext) {

        AlipayTrBindingParam rpcBindingParamExt = new AlipayTrBindingParam();
        // Marks the param as coming from sofa3-style XML.
        rpcBindingParamExt.setSofa3Binding(true);
        // true selects the reference-side parsers; false selects the service-side ones, which read
        // fewer attributes and apply stricter bounds.
        boolean isInBinding = bindingConverterContext.isInBinding();
        Element attrsElement = DomUtils.getChildElementByTagName(element, ATTRIBUTES);
        if (attrsElement != null) {
            if (isInBinding) {
                parseRefAttrElement(attrsElement, rpcBindingParamExt);
            } else {
                parseSerAttrElement(attrsElement, rpcBindingParamExt);
            }
        }
        // Only direct child element nodes with local name "method" are parsed; text, comments and
        // other elements are skipped.
        NodeList methodElements = element.getChildNodes();
        for (int i = 0; i < methodElements.getLength(); i++) {
            Node n = methodElements.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && "method".equals(n.getLocalName())) {
                Element mei = (Element) n;
                if (isInBinding) {
                    parseRefMethodInfo(mei, rpcBindingParamExt);
                } else {
                    parseSerMethodInfo(mei, rpcBindingParamExt);
                }
            }
        }
        // getAttribute returns "" for a missing attribute, which getSpringBean treats as unset.
        Element callbackEle = DomUtils.getChildElementByTagName(element, "callbackHandler");
        if (callbackEle != null) {
            rpcBindingParamExt.setCallbackClass(callbackEle.getAttribute("class"));
            rpcBindingParamExt.setCallbackRef(callbackEle.getAttribute("ref"));
        }
        Element syncTxHandlerEle = DomUtils.getChildElementByTagName(element, "syncTxHandler");
        if (syncTxHandlerEle != null) {
            rpcBindingParamExt.setSyncTxHandlerClass(syncTxHandlerEle.getAttribute("class"));
            rpcBindingParamExt.setSyncTxHandlerBeanRef(syncTxHandlerEle.getAttribute("ref"));
        }
        Element groupNameEl = DomUtils.getChildElementByTagName(element, "groupId");
        if (groupNameEl != null) {
            rpcBindingParamExt.setGroupId(groupNameEl.getAttribute("value"));
        }

        //默认 3s
        if (rpcBindingParamExt.getClientTimeout() <= 0) {
            rpcBindingParamExt.setClientTimeout(3000);
        }

        // This runs after the attributes block. So addressFilter, serviceListener or
        // timeout-in-multiple set directly on the binding element replace the same keys from
        // <attributes> whenever they are non-empty.
        convertBindingCommon(element, rpcBindingParamExt);

        return convert(rpcBindingParamExt, bindingConverterContext);

    }

    public BindingType supportBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    /**
     * Gives the XML tag this converter handles: "binding." followed by the TR binding type name.
     */
    public String supportTagName() {
        return "binding." + TrBinding.TR_BINDING_TYPE.getType();
    }

    /**
     * The service-side method entry reads name, type, an optional isReAck flag, and a timeout that
     * is kept only when positive. An unset timeout gives -10 and is skipped.
     */
    private void parseSerMethodInfo(Element methodElement, AlipayTrBindingParam rpcBindingParamExt) {
        AlipayTrBindingMethodInfo methodInfo = new AlipayTrBindingMethodInfo();
        methodInfo.setName(methodElement.getAttribute("name"));
        methodInfo.setType(methodElement.getAttribute("type"));
        String isReAck = methodElement.getAttribute("isReAck");
        if (!Strings.isNullOrEmpty(isReAck)) {
            methodInfo.setReAck(Boolean.valueOf(isReAck));
        }
        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            methodInfo.setTimeout(timeout);
        }

        rpcBindingParamExt.addMethodInfo(methodInfo);
    }

    /**
     * The reference-side method entry defaults type to "sync". Retry is stored as parsed, so an
     * absent retry attribute stores the -10 sentinel.
     */
    private void parseRefMethodInfo(Element methodElement, AlipayTrBindingParam rpcBindingParamExt) {
        AlipayTrBindingMethodInfo methodInfo = new AlipayTrBindingMethodInfo();
        methodInfo.setName(methodElement.getAttribute("name"));
        String type = methodElement.getAttribute("type");
        if (Strings.isNullOrEmpty(type)) {
            type = "sync";
        }
        methodInfo.setType(type);
        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            methodInfo.setTimeout(timeout);
        }
        String isSyncTx = methodElement.getAttribute("isSyncTx");
        if (!Strings.isNullOrEmpty(isSyncTx)) {
            methodInfo.setSyncTx(Boolean.valueOf(isSyncTx));
        }

        methodInfo.setRetry(parseInt(methodElement.getAttribute("retry")));

        // Callback class and ref are read only for methods whose type is "callback", ignoring
        // case.
        if ("callback".equalsIgnoreCase(methodInfo.getType())) {

            methodInfo.setCallbackClass(methodElement.getAttribute("callback-class"));
            methodInfo.setCallbackRef(methodElement.getAttribute("callback-ref"));
        }
        // Every attribute of a nested <attributes> element is copied into methodProperties under
        // its local name. clientTimeout or _TIMEOUT also overrides the timeout and is stored under
        // "_TIMEOUT". For example, clientTimeout="500" gives timeout 500 and the property
        // _TIMEOUT=500, and non-numeric text throws NumberFormatException.
        Element methodSpecial = DomUtils.getChildElementByTagName(methodElement, ATTRIBUTES);
        if (methodSpecial != null) {
            NamedNodeMap attrs = methodSpecial.getAttributes();
            for (int idx = 0; idx < attrs.getLength(); idx++) {
                Node attr = attrs.item(idx);
                String key = attr.getLocalName();
                if ("clientTimeout".equals(key) || "_TIMEOUT".equals(key)) {
                    methodInfo.setTimeout(Long.parseLong(attr.getNodeValue()));
                    key = "_TIMEOUT";
                }
                methodInfo.getMethodProperties().put(key, attr.getNodeValue());
            }
        }

        rpcBindingParamExt.addMethodInfo(methodInfo);
    }

    /**
     * Reference-side values are kept when >= 0, so an explicit 0 is stored, while an absent
     * attribute (-10) leaves the param's current value.
     */
    protected void parseRefAttrElement(Element attrsElement, AlipayTrBindingParam rpcBindingParamExt) {
        long clientTimeout = parseLong(attrsElement.getAttribute("timeout"));
        if (clientTimeout >= 0) {
            rpcBindingParamExt.setClientTimeout(clientTimeout);
        }
        long clientConnectionTimeout = parseLong(attrsElement.getAttribute("connect.timeout"));
        if (clientConnectionTimeout >= 0) {
            rpcBindingParamExt.setClientConnectionTimeout(clientConnectionTimeout);
        }
        int clientConnectionRetry = parseInt(attrsElement.getAttribute("connect.retry"));
        if (clientConnectionRetry >= 0) {
            rpcBindingParamExt.setClientConnectionRetry(clientConnectionRetry);
        }
        int clientConnectionNum = parseInt(attrsElement.getAttribute("connect.num"));
        if (clientConnectionNum >= 0) {
            rpcBindingParamExt.setClientConnectionNum(clientConnectionNum);
        }
        int priority = parseInt(attrsElement.getAttribute("priority"));
        if (priority >= 0) {
            rpcBindingParamExt.setPriority(priority);
        }
        int clientIdleTimeout = parseInt(attrsElement.getAttribute("idle.timeout"));
        if (clientIdleTimeout >= 0) {
            rpcBindingParamExt.setClientIdleTimeout(clientIdleTimeout);
        }
        int clientReadIdleTimeout = parseInt(attrsElement.getAttribute("idle.timeout.read"));
        if (clientReadIdleTimeout >= 0) {
            rpcBindingParamExt.setClientReadIdleTimeout(clientReadIdleTimeout);
        }
        String genericInterface = attrsElement.getAttribute("generic-interface");
        if (!Strings.isNullOrEmpty(genericInterface)) {
            rpcBindingParamExt.setGenericInterface(genericInterface);
        }

        // reliable must be true or false; see parseReliable.
        rpcBindingParamExt.setReliable(parseReliable(attrsElement.getAttribute("reliable")));

        // Both quantity and quality go to setQuality. quality is read second, so when both are
        // non-negative, its value is the one kept.
        int quantity = parseInt(attrsElement.getAttribute("quantity"));
        if (quantity >= 0) {
            rpcBindingParamExt.setQuality(quantity);
        }
        int quality = parseInt(attrsElement.getAttribute("quality"));
        if (quality >= 0) {
            rpcBindingParamExt.setQuality(quality);
        }

        // These three are set unconditionally. A missing addressFilter is "" and becomes null in
        // convert, a missing serviceListener is "" and becomes null in convertParamCommon, and a
        // missing timeout-in-multiple gives false.
        rpcBindingParamExt.setAddressFilter(attrsElement.getAttribute(TAG_ADDRESSFILTER));
        rpcBindingParamExt.setServiceListener(attrsElement.getAttribute(TAG_SERVICELISTENER));
        rpcBindingParamExt.setTimeoutInMultiple(Boolean.valueOf(attrsElement
            .getAttribute(TAG_TIMEOUT_IN_MULTIPLE)));
    }

    /**
     * Service-side timeouts are kept only when positive, so 0 and unset both leave the current
     * value.
     */
    protected void parseSerAttrElement(Element attrsElement, AlipayTrBindingParam rpcBindingParamExt) {
        long clientTimeout = parseLong(attrsElement.getAttribute("timeout"));
        if (clientTimeout > 0) {
            rpcBindingParamExt.setClientTimeout(clientTimeout);
        }
        long elasticProxyTimeout = parseLong(attrsElement.getAttribute("elastic.proxy.timeout"));
        if (elasticProxyTimeout > 0) {
            rpcBindingParamExt.setElasticProxyTimeout(elasticProxyTimeout);
        }
        rpcBindingParamExt.setOnlyPublishInCloud(parsePublishInCloud(attrsElement
            .getAttribute("onlyPublishInCloud")));

        rpcBindingParamExt.setReliable(parseReliable(attrsElement.getAttribute("reliable")));
    }

    /**
     * Returns the lowercased string "true" or "false", so "True" gives "true". Null or empty gives
     * "false", and any other text throws IllegalArgumentException.
     */
    private String parseReliable(String value) {
        if (value != null && value.length() > 0) {
            value = value.toLowerCase();
            if (value.equals("true") || value.equals("false")) {
                return value;
            }
            throw new IllegalArgumentException("reliable的值只能设置为true或false.");
        }
        return "false";
    }
}
