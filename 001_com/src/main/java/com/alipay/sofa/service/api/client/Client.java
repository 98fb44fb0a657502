/*
 * Lets code publish services and obtain references on one SofaRuntimeContext, and manage the
 * protocol bindings of services already registered in it. service and reference both return a
 * RegistrationInfo builder; the two differ only in the isService flag and in whether an
 * implementation object is carried. The builder's binding methods collect protocol parameters and
 * hand everything to a ClientInternal taken from the framework injector. unregisterServices and
 * publishServicesByUniqueId walk the context's service components and act on each non-JVM binding,
 * and both leave elastic services out of their main change. The nested interfaces only hold
 * property key constants.
 */
package com.alipay.sofa.service.api.client;

import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.Service;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.ComponentManager;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * SOFA Framework Client
 * 
 */
@Deprecated
public class Client {

    /**
     * Fully qualified interface name that isElasticService compares against as a string, so the
     * class itself is never loaded for the check.
     */
    private static final String ELASTIC_SERVICE = "com.alipay.sofa.rpc.elastic.ElasticService";

    public static final String SERVICE_METADATA = "sofa.service.metadata";

    public static final String SERVICE_INTERFACE_MODE = "sofa.service.interface.mode";

    public static final String APP_NAME = "app_name";

    public static final String ZONE = "zone";

    public static final String SELF_APP_NAME = "self_app_name";

    public static final String SOFA_VERSION = "sofa_version";

    public static final String SOFA_CURRENT_VERSION = "3.0.0";

    public static final String WEIGHT = "weight";

    /**
     * Context that every builder and management method works against: it supplies the component
     * manager, the application name used to look up binding adapters, and the client factory.
     */
    private SofaRuntimeContext sofaRuntimeContext;

    /**
     * The context must be non-null for later use, because RegistrationInfo's constructor calls
     * getClientFactory on it at once and the management methods call getComponentManager on it.
     */
    public Client(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    /**
     * 注册Service
     * 
     * @param serviceClass
     * @param serviceObj
     * @return
     */
    public <L extends CommonBindingParameter, T> Binding<T> service(Class<T> serviceClass,
                                                                    T serviceObj) {
        // Shortcut with no unique id and no properties. Like every service overload, it only
        // builds a RegistrationInfo; nothing is published until a binding method is called on the
        // result.
        return service(serviceClass, null, serviceObj, null);
    }

    /**
     * 注册Service
     * 
     * @param serviceClass
     * @param uniqId
     * @param serviceObj
     * @return
     */
    public <L extends CommonBindingParameter, T> Binding<T> service(Class<T> serviceClass,
                                                                    String uniqId, T serviceObj) {
        // Same as the two-argument form, except that uniqId is stored in the builder and later
        // passed on to ClientInternal.doBinding.
        return service(serviceClass, uniqId, serviceObj, null);
    }

    /**
     * 注册Service
     * 
     * @param serviceClass
     * @param uniqId
     * @param serviceObj
     * @param properties
     * @return
     */
    public <L extends CommonBindingParameter, T> Binding<T> service(Class<T> serviceClass,
                                                                    String uniqId, T serviceObj,
                                                                    Properties properties) {
        // Creates the builder in service mode, with isService true and the implementation held.
        // The actual registration happens later, inside doBinding, when a binding method runs.
        RegistrationInfo<L, T> registrationInfo = new RegistrationInfo<L, T>(serviceClass, uniqId,
            serviceObj, sofaRuntimeContext, true);
        return registrationInfo;
    }

    /**
     * 使用Reference
     * 
     * @param serviceClass
     * @return
     */
    public <L extends CommonBindingParameter, T> Binding<T> reference(Class<T> serviceClass) {
        // Shortcut that builds a reference builder with no unique id and no properties.
        return reference(serviceClass, null, null);
    }

    /**
     * 使用Reference
     * 
     * @param serviceClass
     * @return
     */
    public <L extends CommonBindingParameter, T> Binding<T> reference(Class<T> serviceClass,
                                                                      String uniqId) {
        // Shortcut with a unique id and no properties.
        return reference(serviceClass, uniqId, null);
    }

    /**
     * 使用Reference
     * 
     * @param serviceClass
     * @param uniqId
     * @return
     */
    public <L extends CommonBindingParameter, T> Binding<T> reference(Class<T> serviceClass,
                                                                      String uniqId,
                                                                      Properties properties) {
        // Reference mode passes a null implementation and isService false. The object a later
        // binding call returns comes from ClientInternal.doBinding.
        RegistrationInfo<L, T> registrationInfo = new RegistrationInfo<L, T>(serviceClass, uniqId,
            null, sofaRuntimeContext, false);
        return registrationInfo;
    }

    /**
     * @param delayTime
     */
    @Deprecated
    public void unregisterServices(long delayTime) {
        // Works in two passes over every registered service component. The first pass calls
        // preUnoutBinding on each non-JVM binding; the thread then pauses delayTime milliseconds;
        // the second pass calls postUnoutBinding on the same bindings. Every pre step therefore
        // finishes before any post step starts. For example, with delayTime 3000 and two services
        // each bound by tr and jvm, two pre calls run, the thread sleeps about three seconds, and
        // then two post calls run.
        ComponentManager componentManager = sofaRuntimeContext.getComponentManager();
        Collection<ComponentInfo> componentInfos = componentManager
            .getComponentInfosByType(ServiceComponent.SERVICE_COMPONENT_TYPE);
        // Adapters are found per application name through the PluginServiceManager held by the
        // injector. This one adapter manager serves both passes.
        BindingAdapterManager bindingAdapterManager = SofaFrameworkHolder.injector
            .getInstance(PluginServiceManager.class)
            .getBindingAdapterManager(sofaRuntimeContext.getAppName());
        for (ComponentInfo componentInfo : componentInfos) {
            // The instanceof check guards the cast, so an entry of another class in the collection
            // is skipped instead of failing.
            if (componentInfo instanceof ServiceComponent) {
                Service service = ((ServiceComponent) componentInfo).getService();
                // Elastic services are skipped in both passes, so their bindings get neither the
                // pre call nor the post call. The info line is logged once per pass for each such
                // service.
                if (isElasticService(service)) {
                    SofaLogger.DEFAULT_LOG.info("弹性服务不进行注销操作.");
                    continue;
                }
                for (com.alipay.sofa.runtime.spi.binding.Binding binding : service.getBindings()) {
                    // JVM bindings are left alone. Every other binding goes to the adapter loaded
                    // for its own binding type.
                    if (binding.getBindingType() != JvmBinding.JVM_BINDING_TYPE) {
                        // loadAdapter gives a raw BindingAdapter, which is why the unchecked
                        // warning is suppressed.
                        @SuppressWarnings("unchecked")
                        BindingAdapter bindingAdapter = bindingAdapterManager.loadAdapter(binding
                            .getBindingType());
                        bindingAdapter.preUnoutBinding(service, binding, service.getTarget(),
                            sofaRuntimeContext);
                    }
                }
            }
        }

        // A delay of 0 returns at once. A negative delay makes Thread.sleep throw
        // IllegalArgumentException, and an interrupt throws InterruptedException. Either one is
        // caught and logged here, and the second pass still runs.
        try {
            Thread.sleep(delayTime);
        } catch (Exception e) {
            SofaLogger.DEFAULT_LOG.error("反注册时出现异常", e);
        }

        // Mirrors the first pass, with the same instanceof, elastic and JVM filters, but calls
        // postUnoutBinding instead.
        for (ComponentInfo componentInfo : componentInfos) {
            if (componentInfo instanceof ServiceComponent) {
                Service service = ((ServiceComponent) componentInfo).getService();
                if (isElasticService(service)) {
                    SofaLogger.DEFAULT_LOG.info("弹性服务不进行注销操作.");
                    continue;
                }
                for (com.alipay.sofa.runtime.spi.binding.Binding binding : service.getBindings()) {
                    if (binding.getBindingType() != JvmBinding.JVM_BINDING_TYPE) {
                        @SuppressWarnings("unchecked")
                        BindingAdapter bindingAdapter = bindingAdapterManager.loadAdapter(binding
                            .getBindingType());
                        bindingAdapter.postUnoutBinding(service, binding, service.getTarget(),
                            sofaRuntimeContext);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the service's interface class name equals ELASTIC_SERVICE. A service
     * with no interface type counts as not elastic.
     */
    private boolean isElasticService(Service service) {
        Class interfaceType = service.getInterfaceType();
        if (interfaceType == null) {
            return false;
        }
        String interfaceName = interfaceType.getName();
        if (ELASTIC_SERVICE.equals(interfaceName)) {
            return true;
        }
        return false;
    }

    /**
     * @param uniqueId
     */
    @Deprecated
    public void publishServicesByUniqueId(String uniqueId) {
        // Every service component with at least one non-JVM binding gets the new unique id, except
        // elastic services, which keep their own. A new ServiceComponent wrapping that same
        // Service is then registered. For example, a service bound by [jvm, tr] is updated and
        // registered again, while a service bound only by jvm is left untouched.
        ComponentManager componentManager = sofaRuntimeContext.getComponentManager();
        Collection<ComponentInfo> componentInfos = componentManager
            .getComponentInfosByType(ServiceComponent.SERVICE_COMPONENT_TYPE);
        for (ComponentInfo componentInfo : componentInfos) {
            if (componentInfo instanceof ServiceComponent) {
                ServiceComponent serviceComponent = (ServiceComponent) componentInfo;
                Service service = serviceComponent.getService();
                // The scan does not stop at the first non-JVM binding; the result is the same
                // whichever binding sets the flag.
                boolean hasNonJvmBinding = false;
                for (com.alipay.sofa.runtime.spi.binding.Binding binding : service.getBindings()) {
                    if (binding.getBindingType() != JvmBinding.JVM_BINDING_TYPE) {
                        hasNonJvmBinding = true;
                    }
                }
                if (hasNonJvmBinding) {
                    if (!isElasticService(service)) {
                        // Changes the id on the Service object itself before that object is
                        // wrapped in the new component.
                        service.setUniqueId(uniqueId);
                    }
                    // The new component reuses the old component's implementation and the same
                    // Service object, with this client's context.
                    ServiceComponent newServiceComponent = new ServiceComponent(
                        serviceComponent.getImplementation(), service, sofaRuntimeContext);
                    componentManager.register(newServiceComponent);
                }
            }
        }
    }

    /**
     * @param uniqueId
     */
    public void initServiceUniqueId(String uniqueId) {
        //NOT SUPPORTED
    }

    /**
     * 获取服务地址
     *
     * @param serviceClass
     * @param uniqId
     * @return
     */
    public List<String> getServiceAddress(Class<?> serviceClass,String uniqId) {
        return null;
    }

    /**
     * Builder returned by service and reference. It is an inner class, so it is tied to a Client
     * instance, but it keeps its own reference to the context. Its fields hold everything that
     * doBinding forwards. Each single-protocol method appends its parameter and then binds, so
     * using one instance again carries earlier parameters forward. For example, calling
     * bindingTR() and then bindingWS() on the same builder gives the second doBinding the list
     * [TR, WS].
     */
    public class RegistrationInfo<L extends CommonBindingParameter, T> implements Binding<T> {
        private Class<T>                     serviceClass;
        private String                       uniqId;
        private T                            serviceObj;
        private ClientFactory                clientFactory;
        private SofaRuntimeContext           sofaRuntimeContext;
        private boolean                      isService;
        /**
         * Grows with each single-protocol call and is emptied only by multipBinding with a
         * non-null list. This same list object is handed to ClientInternal on every bind.
         */
        private List<CommonBindingParameter> bindingParameterList = new ArrayList<CommonBindingParameter>();

        public RegistrationInfo(Class<T> serviceClass, String uniqId, T serviceObj,
                                SofaRuntimeContext sofaRuntimeContext, boolean isService) {
            this.serviceClass = serviceClass;
            this.uniqId = uniqId;
            this.serviceObj = serviceObj;
            // The client factory is read once, at construction; a null context throws
            // NullPointerException here.
            this.clientFactory = sofaRuntimeContext.getClientFactory();
            this.sofaRuntimeContext = sofaRuntimeContext;
            this.isService = isService;
        }

        @Override
        public T multipBinding(List<CommonBindingParameter> parameters) {
            // A null argument keeps the current list, so multipBinding(null) acts like binding().
            // A non-null list replaces the entries: after bindingTR(), a call with [WS] binds with
            // [WS] only.
            if (parameters != null) {
                bindingParameterList.clear();
                bindingParameterList.addAll(parameters);
            }
            return doBinding();
        }

        @Override
        public T binding() {
            // Binds with whatever parameters have been added so far; on a fresh builder that list
            // is empty.
            return doBinding();
        }

        @Override
        public T bindingTcpm(TCPMBindingParameter tcpmBindingParameter) {
            // Appends before binding, so any parameters added earlier on this builder are sent
            // along too.
            bindingParameterList.add(tcpmBindingParameter);
            return doBinding();
        }

        @Override
        public T bindingTcpm() {
            // Uses a fresh TCPMBindingParameter with the base defaults: localFirst true and every
            // other flag false.
            return bindingTcpm(new TCPMBindingParameter());
        }

        @Override
        public T bindingTcpmAndRoute(TCPMBindingParameter tcpmBindingParameter,
                                     Object rawRouteRuleObj) {
            // Binds first and only then runs the routing step. The object returned is the one the
            // binding produced.
            T t = bindingTcpm(tcpmBindingParameter);
            doRouting();
            return t;
        }

        @Override
        public T bindingTcpmAndRoute(Object rawRouteRuleObj) {
            // Same as the two-argument form, with a default TCPMBindingParameter.
            return bindingTcpmAndRoute(new TCPMBindingParameter(), rawRouteRuleObj);
        }

        @Override
        public T bindingTR(TRBindingParameter trBindingParameter) {
            // Appends the TR parameter and binds with the whole accumulated list.
            bindingParameterList.add(trBindingParameter);
            return doBinding();
        }

        @Override
        public T bindingTR() {
            // Uses a fresh TRBindingParameter with default flags.
            return bindingTR(new TRBindingParameter());
        }

        @Override
        public T bindingTRAndRoute(TRBindingParameter trBindingParameter, Object rawRouteRuleObj) {
            // Binding comes before the routing step; the bound object is returned unchanged.
            T t = bindingTR(trBindingParameter);
            doRouting();
            return t;
        }

        @Override
        public T bindingTRAndRoute(Object rawRouteRuleObj) {
            return bindingTRAndRoute(new TRBindingParameter(), rawRouteRuleObj);
        }

        @Override
        public T bindingWS(WSBindingParameter wsBindingParameter) {
            // Appends the WS parameter and binds with the whole accumulated list.
            bindingParameterList.add(wsBindingParameter);
            return doBinding();
        }

        @Override
        public T bindingWS() {
            // Uses a fresh WSBindingParameter with default flags.
            return bindingWS(new WSBindingParameter());
        }

        @Override
        public T bindingWSAndRoute(WSBindingParameter wsBindingParameter, Object rawRouteRuleObj) {
            // Binding comes before the routing step; the bound object is returned unchanged.
            T t = bindingWS(wsBindingParameter);
            doRouting();
            return t;
        }

        @Override
        public T bindingWSAndRoute(Object rawRouteRuleObj) {
            return bindingWSAndRoute(new WSBindingParameter(), rawRouteRuleObj);
        }

        @Override
        public T bindingHTTP(HTTPBindingParameter httpBindingParameter) {
            // Appends the HTTP parameter and binds with the whole accumulated list.
            bindingParameterList.add(httpBindingParameter);
            return doBinding();
        }

        @Override
        public T bindingHTTP() {
            // The default HTTPBindingParameter has protocol "hessian" and every timeout and
            // connection setting null.
            return bindingHTTP(new HTTPBindingParameter());
        }

        @Override
        public T bindingHTTPAndRoute(HTTPBindingParameter httpBindingParameter,
                                     Object rawRouteRuleObj) {
            // Binding comes before the routing step; the bound object is returned unchanged.
            T t = bindingHTTP(httpBindingParameter);
            doRouting();
            return t;
        }

        @Override
        public T bindingHTTPAndRoute(Object rawRouteRuleObj) {
            return bindingHTTPAndRoute(new HTTPBindingParameter(), rawRouteRuleObj);
        }

        /**
         * ClientInternal is looked up from the injector on every call; the raw class literal makes
         * the result unchecked. doBinding passes on isService, uniqId, serviceClass, serviceObj
         * (null in reference mode), the live parameter list and the client factory. Whatever
         * ClientInternal returns goes straight back to the caller.
         */
        protected T doBinding() {
            ClientInternal<T> clientInternal = SofaFrameworkHolder.injector
                .getInstance(ClientInternal.class);
            return clientInternal.doBinding(isService, uniqId, serviceClass, serviceObj,
                bindingParameterList, clientFactory);
        }

        protected void doRouting() {
        }
    }

    /**
     * <p>
     * 服务调用接入, 多种bindingType组合方式, 该接口不能与其他方法混用, 只能其中之一
     * 
     * <code>
     * <pre>
     * buildService().build(service)
     *                 .multipBinding(Arrays.asList(new TRBindingParameter(), new WSBindingParameter()));
     * </pre>
     * </code>
     * 
     * </p>
     * 
     * 
     */
    public static interface Binding<T> {

        /**
         * <p>使用已添加的参数创建服务binding
         * 
         * <pre>
         * 
         * <code>
         *  buildService().build(service)
         *             .binding();
         *  </code>
         * 
         * </pre>
         * 
         * </p>
         */
        T binding();

        /**
         * <p>
         * 构建带有参数的服务binding, 多种bindingType
         * 
         * <pre>
         * <code>
         *  buildService().build(service)
         *    .multipBinding(Arrays.asList(new TRBindingParameter(), new WSBindingParameter()));
         * 
         *  </code>
         * 
         * <b>supported protocol</b>: 'tcpm', 'tr', 'ws'
         * 
         *      
         * <b>PS</b>: !!!! 高可用服务慎用
         * </pre>
         * </p>
         * 
         * @param bindingParameterList
         * 
         */
        T multipBinding(List<CommonBindingParameter> bindingParameterList);

        /**
         * <p>
         * 创建带有参数的服务binding(WS方式), 无需定义type域
         * 
         * <pre>
         * <code>
         *  buildService().build(service)
         *  .bindingWS(new WSBindingParameter())
         *  </code>
         * 
         * <b>supported protocol</b>: 'ws'
         *      
         * 
         * </pre>
         * </p>
         * 
         * @param wsBindingParameter
         */
        T bindingWS(WSBindingParameter wsBindingParameter);

        /**
         * RegistrationInfo implements this by passing a new default WSBindingParameter to
         * bindingWS.
         */
        T bindingWS();

        /**
         * <p>
         * 创建带有参数的服务binding(WS方式)
         * 
         * <pre>
         * <b>PS: 服务路由只能设置一次, 多种bindingType间不支持服务路由</b>
         * 
         * <code>
         *          buildService().build(service)
         *                 .bindingWSAndRoute(new WSBindingParameter(), RouteParam);
         *  </code>
         * 
         * <b>supported protocol</b>: 'ws'
         * 
         *      
         * <b>PS</b>: !!!! 高可用服务慎用
         * </pre>
         * </p>
         * 
         * 
         * @param wsBindingParameter
         * @param rawRouteRuleObj
         * @return
         */
        T bindingWSAndRoute(WSBindingParameter wsBindingParameter, Object rawRouteRuleObj);

        /**
         * RegistrationInfo implements this with a new default WSBindingParameter.
         */
        T bindingWSAndRoute(Object rawRouteRuleObj);

        /**
         * <p>
         * 创建带有参数的服务binding(TCPM方式), 无需定义type域
         * 
         * <pre>
         * <code>
         *      buildService().build(service)
         *             .bindingTcpm(new TCPMBindingParameter());
         *  </code>
         * 
         * <b>supported protocol</b>: 'tcpm'
         * 
         *      
         * <b>PS</b>: !!!! 高可用服务慎用
         * </pre>
         * </p>
         * 
         * @param tcpmBindingParameter
         * 
         */
        T bindingTcpm(TCPMBindingParameter tcpmBindingParameter);

        /**
         * <p>
         * 创建带有参数的服务binding(TCPM方式), 无需定义type域
         * 
         * <pre>
         * <code>
         *  buildService().build(service)
         *      .bindingTcpm();
         *  </code>
         * 
         * <b>supported protocol</b>: 'tcpm'
         * 
         *      
         * <b>PS</b>: !!!! 高可用服务慎用
         * </pre>
         * </p>
         */
        T bindingTcpm();

        /**
         * <p>
         * 创建带有参数的服务binding(TCPM方式)
         * 
         * <pre>
         * <code>
         *          buildService().build(service)
         *               .bindingTcpmAndRoute(new TCPMBindingParameter(),RouteParam);
         *  </code>
         * 
         * <b>supported protocol</b>: 'tcpm'
         * 
         *      
         * <b>PS</b>: !!!! 高可用服务慎用
         * </pre>
         * </p>
         * 
         * @param tcpmBindingParameter
         * @param rawRouteRuleObj
         */
        T bindingTcpmAndRoute(TCPMBindingParameter tcpmBindingParameter, Object rawRouteRuleObj);

        /**
         * RegistrationInfo implements this with a new default TCPMBindingParameter.
         */
        T bindingTcpmAndRoute(Object rawRouteRuleObj);

        /**
         * <p>
         * 创建带有TR Binding参数的服务binding, 无需定义type域
         * 
         * <pre>
         * <code>
         *              buildService().build(service)
         *                 .bindingTR(new TRBindingParameter());
         *  </code>
         * 
         * <b>supported protocol</b>: 'tr'
         * 
         *      
         * </pre>
         * </p>
         * 
         * @param trBindingParameter
         * 
         */
        T bindingTR(TRBindingParameter trBindingParameter);

        /**
         * RegistrationInfo implements this by passing a new default TRBindingParameter to
         * bindingTR.
         */
        T bindingTR();

        /**
         * <p>
         * 创建带有TR Binding参数的服务binding
         * 
         * <pre>
         * PS: 服务路由只能设置一次, 多种bindingType间不支持服务路由
         * 
         * <code>
         *              
         *      buildService().build(service)
         *                 .bindingTRAndRoute(new TRBindingParameter(), RouteParam);
         *     </code>
         * 
         * <b>supported protocol</b>: 'tr'
         * 
         *      
         * <b>PS</b>: !!!! 高可用服务慎用
         * </pre>
         * </p>
         * 
         * @param trBindingParameter
         * @param rawRouteRuleObj
         * @return
         */
        T bindingTRAndRoute(TRBindingParameter trBindingParameter, Object rawRouteRuleObj);

        /**
         * RegistrationInfo implements this with a new default TRBindingParameter.
         */
        T bindingTRAndRoute(Object rawRouteRuleObj);

        /**
         * <p>
         * 创建带有参数的服务binding(http Binding/REST方式), 无需定义type域
         * 
         * <pre>
         * 
         *  <code>
         *              
         *      buildService().build(service.class)
         *                 .bindingHTTP(new HTTPBindingParameter)
         *     </code>
         * 
         * <b>supported protocol</b>: 'http'
         * 
         *      
         * </pre>
         * </p>
         * 
         * @param httpBindingParameter
         * 
         */
        T bindingHTTP(HTTPBindingParameter httpBindingParameter);

        /**
         * RegistrationInfo implements this with a new HTTPBindingParameter whose protocol is
         * "hessian".
         */
        T bindingHTTP();

        /**
         * <p>
         * 创建带有参数的服务binding(Http Binding/REST 方式)
         * 
         * <pre>
         * PS: 服务路由只能设置一次, 多种bindingType间不支持服务路由
         * 
         * <code>
         * 
         *      buildService().build(service.class)
         *                 .bindingHTTPAndRoute(new HTTPBindingParamter(), RouteParam);
         *  <code>
         * </pre>
         * </p>
         * 
         * @param httpBindingParameter
         * @param rawRouteRuleObj
         * @return
         */
        T bindingHTTPAndRoute(HTTPBindingParameter httpBindingParameter, Object rawRouteRuleObj);

        /**
         * RegistrationInfo implements this with a new default HTTPBindingParameter.
         */
        T bindingHTTPAndRoute(Object rawRouteRuleObj);

    }

    /**
     * Empty marker interface with no members.
     */
    public interface TR_BINDING {

    }

    /**
     * Because it extends RPC_BINDING, the http and connection keys are reachable through
     * WS_BINDING as well as the ws-specific keys below.
     */
    public interface WS_BINDING extends RPC_BINDING {

        /**
         * 是否在ws绑定的schema中包含地址路径
         */
        String SERVICE_BINDING_WS_COMPATIBLESERVICEURL = "sofa.service.binding.ws.compatibleServiceUrl";
        /**
         * 是否配置指定的发布服务的端口
         */
        String SERVICE_BINDING_WS_COMPATIBLEWSDLPORT   = "sofa.service.binding.ws.compatibleWSDLPort";
        /**
         * 指定发布服务端口
         */
        String SERVICE_BINDING_WS_CORE_PORT        = "sofa.service.binding.ws.core.port";

    }

    /**
     * String key constants for http call and connection-pool settings, inherited by WS_BINDING.
     */
    public interface RPC_BINDING {
        /**
         * http 调用重试次数
         */
        String HTTP_RETRY_COUNT                   = "http.retry.count";
        /**
         * http 调用超时时间
         * e.g. "http.timeout","5000"
         */
        String HTTP_TIMEOUT                       = "http.timeout";
        /**
         * http 连接超时时间
         */
        String HTTP_CONNECTION_TIMEOUT            = "http.connection.timeout";
        /**
         * 连接池获取连接的超时时间
         */
        String HTTP_CONNECTION_MANAGER_TIMEOUT    = "http.connection.manager.timeout";
        /**
         * http对每个服务端的连接数
         */
        String MAX_CONN_PER_HOST                  = "max.connections.per.host";
        /**
         * http最大连接数
         */
        String MAX_TOTAL_CONNECTIONS              = "max.total.connections";

        /**
         * 兼容VIP调用的URL配置
         */
        String SERVICE_BINDING_COMPATIBLEVIPURL   = "sofa.service.binding.compatibleVIPUrl";

    }

}
