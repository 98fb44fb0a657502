/*
 * Builds a TrBinding either from a "binding.tr" XML element or from a ready TrBindingParam. The
 * element path creates a parameter, from the injected hook if there is one. It fills the parameter
 * from global-attrs (filters, then reference-side or service-side attributes chosen by the
 * context's in-binding flag), from route, and from each method child. It then defaults the client
 * timeout, lets the hook post-process, and passes the parameter to the parameter path. That path
 * creates the binding and runs the inherited common conversion. It also turns a thread-pool bean
 * id into a UserThreadPool and stamps the app name and bean id.
 */
package com.alipay.sofa.rpc.spring.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.core.context.UserThreadPool;
import com.alipay.sofa.rpc.core.enums.InvokeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcRuntimeException;
import com.alipay.sofa.rpc.core.filter.RpcFilter;
import com.alipay.sofa.rpc.core.filter.SofaFilterConfig;
import com.alipay.sofa.rpc.spring.binding.CommonBindingConverter;
import com.alipay.sofa.rpc.spring.binding.spi.BindingConverterHook;
import com.alipay.sofa.rpc.spring.binding.spi.BindingCovertMethodHook;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrBindingConverter extends CommonBindingConverter<TrBindingParam, TrBinding> {

    /**
     * Separates entries of the filter attribute, e.g. "!a,b" yields the two entries "!a" and "b".
     */
    private static final String      SPLIT_COMMA             = ",";
    /**
     * An entry starting with this prefix names a system filter to exclude instead of a user filter
     * bean, so "!a" excludes "a".
     */
    private static final String      SPLIT_REVERSE           = "!";

    /**
     * Optional; when it is absent a plain TrBindingParam is created and no post-processing
     * happens.
     */
    @Inject(optional = true)
    private BindingConverterHook<TrBindingParam>    bindingConverterHook;

    /**
     * Optional; when present it creates every method info and post-processes it, with isRef true
     * on the reference side and false on the service side.
     */
    @Inject(optional = true)
    private BindingCovertMethodHook<TrBindingMethodInfo> bindingCovertMethodHook;

    @SuppressWarnings("unchecked")
    @Override
    public TrBinding convert(TrBindingParam bindingParam, BindingConverterContext bindingConverterContext) {

        // The in-binding flag from the context tells the binding whether it is a reference or a
        // service.
        TrBinding binding = new TrBinding(bindingParam, bindingConverterContext.isInBinding());

        convert(binding, bindingParam, bindingConverterContext);
        // Only a String thread pool is resolved, i.e. the bean id stored by parseSerAttrElement; a
        // pool object that is already resolved is left as it is. The cast throws
        // ClassCastException if the bean is not a UserThreadPool.
        if (bindingParam.getThreadPool() != null) {
            if (bindingParam.getThreadPool().getClass() == String.class) {
                String beanId = (String) bindingParam.getThreadPool();
                UserThreadPool threadPool = (UserThreadPool) getSpringBean(beanId, null,
                        bindingConverterContext.getApplicationContext(),
                        bindingConverterContext.getAppClassLoader(), bindingConverterContext.getAppName());
                bindingParam.setThreadPool(threadPool);
            }
        }
        binding.setAppName(bindingConverterContext.getAppName());
        binding.setBeanId(bindingConverterContext.getBeanId());

        return binding;
    }

    @Override
    public TrBinding convert(Element element, BindingConverterContext bindingConverterContext) {

        // A hook replaces the default parameter entirely and must return a non-null one, since
        // every later step writes into it.
        TrBindingParam param = new TrBindingParam();
        if (null != bindingConverterHook) {
            param = bindingConverterHook.createParameter(element, bindingConverterContext);
        }
        // One flag picks reference parsing (true) or service parsing (false) for both the global
        // attributes and the method elements.
        boolean inBinding = bindingConverterContext.isInBinding();

        Element attributesElement = DomUtils.getChildElementByTagName(element, "global-attrs");
        if (attributesElement != null) {
            // Filters are parsed on both sides and before the side-specific attributes.
            parseRpcFilter(attributesElement, bindingConverterContext, param);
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

        // Only direct child elements with local name "method" become method infos, in document
        // order; text, comments and other tags are skipped.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (!"method".equals(n.getLocalName())) {
                continue;
            }

            Element methodElement = (Element) n;
            if (inBinding) {
                parseRefMethodInfo(methodElement, param);
            } else {
                parseSerMethodInfo(methodElement, param);
            }
        }

        // Runs after all parsing but before the hook's post-processing, so a hook can still
        // replace this 3000 default. A parameter with no positive timeout, e.g. one lacking a
        // global timeout attribute, gets 3000.
        if (param.getClientTimeout() <= 0) {
            param.setClientTimeout(3000L);
        }
        if (null != bindingConverterHook) {
            bindingConverterHook.postProcessParameter(param, element, bindingConverterContext);
        }
        // Hands off to the parameter-based overload, which performs the actual binding
        // construction.
        return this.convert(param, bindingConverterContext);
    }

    public BindingType supportBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    public String supportTagName() {
        // The tag name is "binding." followed by the binding type string.
        return "binding." + TrBinding.TR_BINDING_TYPE.getType();
    }

    protected void parseRouteElement(Element element, TrBindingParam param) {
        // An empty or missing target-url leaves any target URL already on the parameter unchanged.
        String targetUrl = element.getAttribute("target-url");
        if (!Strings.isNullOrEmpty(targetUrl)) {
            param.setTargetUrl(targetUrl);
        }
    }

    /**
     * Reference-side global attributes. Strings are copied only when non-empty and numbers only
     * above their threshold, so anything else keeps the parameter's existing value.
     */
    protected void parseRefAttrElement(Element attrElement, TrBindingParam param) {

        String serializeType = attrElement.getAttribute("serialize-type");
        if (!Strings.isNullOrEmpty(serializeType)) {
            param.setSerializeType(serializeType);
        }

        long timeout = parseLong(attrElement.getAttribute("timeout"));
        if (timeout > 0) {
            param.setClientTimeout(timeout);
        }

        int addressWaitTime = parseInt(attrElement.getAttribute("address-wait-time"));
        // Unlike the other numbers, -1 and 0 are accepted here: -1 is stored while -2 and below
        // are ignored.
        if (addressWaitTime > -2) {
            param.setAddressWaitTime(addressWaitTime);
        }

        long connTimeout = parseLong(attrElement.getAttribute("connect.timeout"));
        if (connTimeout > 0L) {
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
        // The callback attributes are copied unconditionally, so a missing attribute overwrites
        // any earlier value with an empty string.
        param.setCallbackClass(attrElement.getAttribute("callback-class"));
        param.setCallbackRef(attrElement.getAttribute("callback-ref"));
    }

    /**
     * Service-side global attributes; only non-empty strings and positive numbers are applied.
     */
    protected void parseSerAttrElement(Element attrElement, TrBindingParam param) {

        // The service timeout is stored in the same client timeout field that the reference side
        // uses.
        long timeout = parseLong(attrElement.getAttribute("timeout"));
        if (timeout > 0) {
            param.setClientTimeout(timeout);
        }

        String threadpool = attrElement.getAttribute("thread-pool-ref");
        if (!Strings.isNullOrEmpty(threadpool)) {
            // Only the bean id is stored here; convert(TrBindingParam, ...) later swaps it for the
            // UserThreadPool bean.
            param.setThreadPool(threadpool);
        }

        String serializeType = attrElement.getAttribute("serialize-type");
        if (!Strings.isNullOrEmpty(serializeType)) {
            param.setSerializeType(serializeType);
        }

        int weight = parseInt(attrElement.getAttribute("weight"));
        if (weight > 0) {
            param.setWeight(weight);
        }

        int warmUpWeight = parseInt(attrElement.getAttribute("warm-up-weight"));
        if (warmUpWeight > 0) {
            param.setWarmUpWeight(warmUpWeight);
        }

        int warmUpTime = parseInt(attrElement.getAttribute("warm-up-time"));
        if (warmUpTime > 0) {
            param.setWarmUpTime(warmUpTime);
        }

    }

    /**
     * A service-side method records only its name and a positive timeout before the hook runs with
     * isRef false.
     */
    private void parseSerMethodInfo(Element methodElement, TrBindingParam param) {

        TrBindingMethodInfo method = new TrBindingMethodInfo();
        if (null != bindingCovertMethodHook) {
            method = bindingCovertMethodHook.creatMethodInfo();
        }
        // The name is always set, even when empty, so a method element without a name still adds
        // an entry.
        method.setName(methodElement.getAttribute("name"));

        long timeout = parseLong(methodElement.getAttribute("timeout"));
        if (timeout > 0) {
            method.setTimeout(timeout);
        }
        if (null != bindingCovertMethodHook) {
            bindingCovertMethodHook.postProcessMethodInfo(methodElement, method, false);
        }
        param.addMethodInfo(method);
    }

    /**
     * A reference-side method takes name, invoke type, timeout, retries and, for callback methods,
     * callback settings. The hook runs last with isRef true so it can override any of them.
     */
    private void parseRefMethodInfo(Element methodElement, TrBindingParam param) {

        TrBindingMethodInfo method = new TrBindingMethodInfo();
        if (null != bindingCovertMethodHook) {
            method = bindingCovertMethodHook.creatMethodInfo();
        }
        method.setName(methodElement.getAttribute("name"));
        String type = methodElement.getAttribute("type");
        // A missing type attribute defaults to "sync".
        if(Strings.isNullOrEmpty(type)){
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

        // Callback attributes are read only when the type matches the callback code ignoring case,
        // e.g. "CALLBACK" qualifies and "sync" does not.
        if (InvokeType.CALLBACK.getCode().equalsIgnoreCase(method.getType())) {
            method.setCallbackClass(methodElement.getAttribute("callback-class"));
            method.setCallbackRef(methodElement.getAttribute("callback-ref"));
        }
        if (null != bindingCovertMethodHook) {
            bindingCovertMethodHook.postProcessMethodInfo(methodElement, method, true);
        }
        param.addMethodInfo(method);
    }

    /**
     * Splits the filter attribute into system filters to exclude and user filter bean names. The
     * config is attached to the parameter only if one of them ended up set. An empty attribute
     * does nothing, but a non-empty one requires an ApplicationContext.
     */
    private void parseRpcFilter(Element globalAtrsElement, BindingConverterContext bindingConverterContext,
                                TrBindingParam trBindingParam) {
        SofaFilterConfig sofaFilterConfig = new SofaFilterConfig();

        String filterStrs = globalAtrsElement.getAttribute("filter");
        if (!Strings.isNullOrEmpty(filterStrs)) {
            if (bindingConverterContext.getApplicationContext() == null) {
                throw new SofaRpcRuntimeException("Current ApplicationContext can't be null.");
            }
            ApplicationContext applicationContext = bindingConverterContext.getApplicationContext();
            // Entries are not trimmed, so "a, b" looks up a bean named " b".
            String[] filterArray = filterStrs.split(SPLIT_COMMA);
            Set<String> excludeFilters = new HashSet<String>();
            List<String> userDefinedFilterBeanNames = new LinkedList<String>();
            for (String filterConf : filterArray) {
                if (filterConf.startsWith(SPLIT_REVERSE)) {
                    excludeFilters.add(filterConf.substring(SPLIT_REVERSE.length()));
                } else {
                    userDefinedFilterBeanNames.add(filterConf);
                }
            }

            if (excludeFilters.size() > 0) {
                sofaFilterConfig.setExcludeSystemFilters(excludeFilters);
            }

            if (userDefinedFilterBeanNames.size() > 0) {
                List<RpcFilter> rpcFilterList = getBeanFromApplicationContext(userDefinedFilterBeanNames,
                        applicationContext);
                if (rpcFilterList != null && rpcFilterList.size() > 0) {
                    sofaFilterConfig.setUserDefinedFilters(rpcFilterList);
                }
            }
            // Avoids attaching an empty config when, for example, every entry resolved to nothing.
            if (sofaFilterConfig.isSofaFilterConfiged()) {
                trBindingParam.setSofaFilterConfig(sofaFilterConfig);
            }
        }
    }

    /**
     * Resolves each name to its bean in configured order; any bean that is not an RpcFilter aborts
     * the whole conversion with SofaRpcRuntimeException. A null or empty name list yields an empty
     * list.
     */
    private List<RpcFilter> getBeanFromApplicationContext(List<String> userDefinedFilterBeanNames,
                                                          ApplicationContext applicationContext) {
        List<RpcFilter> rpcFilterList = new LinkedList<RpcFilter>();
        if (userDefinedFilterBeanNames != null && userDefinedFilterBeanNames.size() > 0) {
            for (String filterName : userDefinedFilterBeanNames) {
                Object filterObject = applicationContext.getBean(filterName);
                if (filterObject == null) {
                    throw new SofaRpcRuntimeException("No bean named [" + filterName + "] available");
                }
                if (filterObject instanceof RpcFilter) {
                    rpcFilterList.add((RpcFilter) filterObject);
                } else {
                    throw new SofaRpcRuntimeException("Configured rpc filter bean name [" + filterName
                        + "] must be instance of [" + RpcFilter.class.getCanonicalName() + "] ");
                }
            }
            return rpcFilterList;
        } else {
            return rpcFilterList;
        }
    }
}
