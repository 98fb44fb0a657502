/*
 * Publishes and withdraws web services on a shared XFire runtime and keeps a registry of the
 * published implementations. Injection must call setXFireInitService first, which fetches the
 * XFire instance and both service factories. registerService loads the interface through the
 * target's class loader and builds a Service for the main name, an optional compatible name and a
 * "services" name. Each Service is keyed as port + "/" + name, with its own XFireInvoker and the
 * shared in/out handlers, and is registered before the metadata and worker are recorded.
 * unregisterService derives the same names, unregisters whichever exist and drops the worker and
 * metadata, all kept in DataStoreService under COMPONENT_NAME_WS.
 */
package com.alipay.sofa.rpc.remoting.ws.impl;

import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.ws.ctx.UniformContextInHandler;
import com.alipay.sofa.rpc.remoting.ws.ctx.UniformContextOutHandler;
import com.alipay.sofa.rpc.remoting.ws.invoke.XFireInvoker;
import com.alipay.sofa.rpc.remoting.ws.service.ServiceUtils;
import com.alipay.sofa.rpc.remoting.ws.service.XFireInitService;
import com.alipay.sofa.rpc.remoting.ws.service.XFireProviderServer;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.handler.Handler;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.ServiceFactory;
import org.springframework.util.Assert;

/**
 * 基于jetty的xfire服务发布器
 */
@Singleton
public class XFireJettyProviderServer implements XFireProviderServer {

    /** 日志*/
    private static final Log                       LOGGER                     = LogFactory
                                                                                  .getLog(XFireJettyProviderServer.class);
    /**
     * Taken from the init service by casting it to XFireInitComponent, so any other
     * XFireInitService implementation fails with ClassCastException in the setter.
     */
    private ServiceFactory                         annotationServiceFactory   = null;

    //xfire初始化服务
    private XFireInitService                       xfireInitService           = null;

    /**
     * Set by setXFireInitService; its service registry is where every register, lookup and
     * unregister in this class happens.
     */
    private XFire                                  xfire                      = null;

    private ServiceFactory                         serviceFactory             = null;

    /** ws请求拦截器 */
    private Handler                                inHandle                   = new UniformContextInHandler();

    /** ws响应拦截器 */
    private Handler                                outHandle                  = new UniformContextOutHandler();

    /**
     * Shared store holding three maps under COMPONENT_NAME_WS: workers, their method tables and
     * metadata, each keyed by the metadata's unique name.
     */
    @Inject
    private DataStoreService                       dataStoreService;

    //ws注展服务组件名称,注意servlet的组件名称也为即此名称
    public static final String                     COMPONENT_NAME_WS          = XFireJettyProviderServer.class
                                                                                  .getName();

    /**
     * Store keys: the works map goes from unique name to implementation, the workermethods map
     * from unique name to a signature-to-Method table, and the metadatas map from unique name to
     * ServiceMetadata.
     */
    public static final String                     WORKS_STORE_KEY_WS         = "_worksWS";           //ws服务数据存储
    public static final String                     WORKERMETHODS_STORE_KEY_WS = "_workermethodsWS";   //ws服务方法存储
    public static final String                     METADATAS_STORE_KEY_WS     = "_metadatasWS";

    /**
     * Must run before registerService: it pulls the XFire instance and factories out of the init
     * service and asserts that the instance and default factory are non-null, so a missing one
     * fails at injection time rather than on first publish.
     */
    @Inject
    public void setXFireInitService(XFireInitService xfireInitService) {
        Assert.notNull(xfireInitService);
        this.xfireInitService = xfireInitService;
        xfire = this.xfireInitService.getXFire();
        serviceFactory = this.xfireInitService.getServiceFactory();
        annotationServiceFactory = ((XFireInitComponent) this.xfireInitService)
            .getAnnotationServiceFactory();
        assertXFire();
    }

    /**
     * 反发布服务
     */
    @Override
    public void unregisterService(ServiceMetadata metadata) throws SofaRpcException {

        //服务主名称
        String interfaceServiceName = null;
        //服务的兼容路径
        String compatibleServiceName = null;
        //服务路径-针对定制
        String servicesServiceName = null;
        Class<?> interfaceClass = null;
        try {
            // The interface is loaded and initialized with the target's class loader; a null
            // target throws NullPointerException here before anything is unregistered.
            interfaceClass = Class.forName(metadata.getInterfaceName(), true, metadata.getTarget()
                .getClass().getClassLoader());
        } catch (ClassNotFoundException cne) {

            throw new SofaRpcException("以XFire协议发布服务失败，无法加载HSF服务接口类,请确定此类是否存在:"
                                       + metadata.getInterfaceName(), cne);
        }

        // The three names are derived exactly as in registerService, which is what makes the
        // lookups below hit the keys that registration created; changing one side without the
        // other leaves services registered.
        String appName = metadata.getAppName();
        interfaceServiceName = ServiceUtils.getServiceName(appName, interfaceClass);

        // The compatible name is derived only when the compatibleServiceUrl property is present;
        // otherwise it stays null and its lookup below is for port + "/null".
        if (metadata.getProperty("sofa.service.binding.ws.compatibleServiceUrl") != null) {

            compatibleServiceName = ServiceUtils.getServiceName(appName, metadata);
        }

        servicesServiceName = ServiceUtils.getServiceName("services", interfaceClass);

        //注册服务时的端口(有多个端口就会有多个服务)
        String port = metadata.getProperty("sofa.service.binding.ws.core.port");

        // Each call is a no-op when its key is absent, so withdrawing a partly published or
        // already withdrawn service does not fail.
        unregisterService(port, interfaceServiceName);
        unregisterService(port, compatibleServiceName);
        unregisterService(port, servicesServiceName);

        // Worker and metadata are removed even when none of the three names was found in the
        // registry.
        removeWorker(metadata.getUniqueName());
        removeMetadata(metadata.getUniqueName(), metadata);

    }

    /**
     * 按端口和服务名从XFire服务注册中心注销服务
     */
    private void unregisterService(String port, String serviceName) {

        Service service = xfire.getServiceRegistry().getService(port + "/" + serviceName);
        if (service != null) {
            xfire.getServiceRegistry().unregister(service);

            LOGGER.w(AlipayLogCodes.INFO_WS_UNREG, (port + "/" + serviceName));
        }
    }

    /**
     * 发布服务
     */
    @Override
    public void registerService(ServiceMetadata metadata) throws SofaRpcException {
        // Fails fast with IllegalArgumentException from Spring's Assert when the setter has not
        // supplied the runtime.
        assertXFire();
        Class<?> interfaceClass = null;
        try {
            interfaceClass = Class.forName(metadata.getInterfaceName(), true, metadata.getTarget()
                .getClass().getClassLoader());
        } catch (ClassNotFoundException cne) {
            throw new SofaRpcException("以XFire协议发布服务失败，无法加载HSF服务接口类,请确定此类是否存在:"
                                       + metadata.getInterfaceName(), cne);
        }

        // Rejects a target whose class does not implement or extend the loaded interface, before
        // any Service is built.
        if (!interfaceClass.isAssignableFrom(metadata.getTarget().getClass())) {
            throw new SofaRpcException("以XFire协议发布服务失败，服务实际提供者与服务接口不匹配,服务接口:"
                                       + metadata.getInterfaceName());
        }

        //服务主路径
        Service interfaceService = null;
        //服务的兼容路径
        Service compatibleService = null;
        //服务路径-针对定制
        Service servicesService = null;
        /**服务主名称*/
        String interfaceServiceName = null;
        /**服务的兼容路径*/
        String compatibleServiceName = null;
        /**服务路径-针对定制*/
        String servicesServiceName = null;
        String appName = metadata.getAppName();
        interfaceServiceName = ServiceUtils.getServiceName(appName, interfaceClass);

        if (metadata.getProperty("sofa.service.binding.ws.compatibleServiceUrl") != null) {
            compatibleServiceName = ServiceUtils.getServiceName(appName, metadata);
        }

        servicesServiceName = ServiceUtils.getServiceName("services", interfaceClass);

        Properties properties = metadata.getServiceProperties();
        // overrideTypesList arrives as a comma-separated string and is converted in place before
        // the properties reach the factory.
        if (!Strings.isNullOrEmpty(properties.getProperty("overrideTypesList"))) {
            convertProperties(properties);
        }

        //注册服务时的端口(有多个端口就会有多个服务)
        String port = metadata.getProperty("sofa.service.binding.ws.core.port");

        ServiceFactory currentServiceFactory = serviceFactory;
        //是否支持注解
        boolean supportAnnotation = false;
        try {
            // The "services" path must be new on this port; if it is already registered, the
            // exception thrown here is caught below and rethrown wrapped as ERROR_WS_PUB, and
            // nothing has been registered yet.
            if (!Strings.isNullOrEmpty(servicesServiceName)) {
                boolean exist = xfire.getServiceRegistry().hasService(
                    port + "/" + servicesServiceName);
                if (exist) {
                    throw new SofaRpcException(LogCodes.getLog(
                        AlipayLogCodes.ERROR_WS_COMPATIBLE_PUB, servicesServiceName));
                }
            }
            if (supportAnnotation) {
                currentServiceFactory = annotationServiceFactory;
                interfaceService = currentServiceFactory.create(interfaceClass, properties);
            } else {
                // The path includes the port, so the same interface yields one Service per port,
                // e.g. port "8080" gives "8080/" + interfaceServiceName.
                interfaceService = currentServiceFactory.create(interfaceClass, port + "/"
                                                                                + interfaceServiceName,
                    null, properties);
            }
            //1.注册服务业务到XFire的服务注册中心
            XFireInvoker invoker = new XFireInvoker(metadata.getTarget(), metadata.getAppName());
            // Invoker and handlers are attached before register, so the registry never holds this
            // Service without them.
            interfaceService.setInvoker(invoker);
            registerHandler(interfaceService, metadata);

            xfire.getServiceRegistry().register(interfaceService);
            if (!Strings.isNullOrEmpty(compatibleServiceName)) {
                if (supportAnnotation) {
                    compatibleService = currentServiceFactory.create(interfaceClass, properties);
                } else {
                    compatibleService = currentServiceFactory.create(interfaceClass, port + "/"
                                                                                     + compatibleServiceName,
                        null, properties);
                }
                compatibleService.setInvoker(new XFireInvoker(metadata.getTarget(), metadata
                    .getAppName()));
                registerHandler(compatibleService, metadata);
                xfire.getServiceRegistry().register(compatibleService);
            }

            if (!Strings.isNullOrEmpty(servicesServiceName)) {
                if (supportAnnotation) {
                    servicesService = currentServiceFactory.create(interfaceClass, properties);
                } else {
                    servicesService = currentServiceFactory.create(interfaceClass, port + "/"
                                                                                   + servicesServiceName,
                        null, properties);
                }
                servicesService.setInvoker(new XFireInvoker(metadata.getTarget(), metadata
                    .getAppName()));
                registerHandler(servicesService, metadata);
                xfire.getServiceRegistry().register(servicesService);
            }

            // Metadata and worker are recorded only after all registrations succeed; any exception
            // above skips them, and the INFO log below runs only on success.
            addMetadata(metadata.getUniqueName(), metadata);
            addWorker(metadata.getUniqueName(), metadata.getTarget());
        } catch (Exception e) {
            // Every failure inside the block, including the duplicate-path SofaRpcException, is
            // wrapped in a new SofaRpcException carrying the unique name.
            throw new SofaRpcException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_PUB,
                metadata.getUniqueName()), e);
        }
        LOGGER.i(AlipayLogCodes.INFO_WS_PUB, metadata.getUniqueName());
    }

    /**
     * 为服务注册拦截器及服务元数据、应用类加载器属性
     */
    public void registerHandler(Service service, ServiceMetadata metadata) {
        // The same two handler instances are added to every Service this class publishes.
        service.addInHandler(inHandle);
        service.addOutHandler(outHandle);

        // The application class loader is looked up by app name, with the current thread's context
        // class loader also passed in; it and the metadata are stored on the Service as
        // properties.
        ClassLoader classLoader = SofaRuntimeAdapter.getAppClassLoader(metadata.getAppName(),
            Thread.currentThread().getContextClassLoader());
        service.setProperty("SOFA_SERVICE_METADATA", metadata);
        service.setProperty("APP_CLASS_LOADER", classLoader);
    }

    private void assertXFire() {
        Assert.notNull(xfire);
        Assert.notNull(serviceFactory);
    }

    /**
     * 兼容性转换
     */
    private Properties convertProperties(Properties prop) {
        // Splits on every comma without trimming, so "a.Foo,b.Bar" becomes [a.Foo, b.Bar] while
        // "a.Foo, b.Bar" keeps a leading space in " b.Bar"; the String value is replaced by that
        // List and writeXsiType is set to Boolean true in the same Properties object.
        String overrideTypesValue = prop.getProperty("overrideTypesList");
        List<String> overrideTypes = Splitter.on(",").splitToList(overrideTypesValue);
        if (!overrideTypes.isEmpty()) {
            prop.put("overrideTypesList", overrideTypes);
            prop.put("writeXsiType", true);
        }
        return prop;
    }

    /**
     * 保存服务实现及其公有方法
     */
    synchronized public void addWorker(String srvID, Object workerPOJO) {
        if (null == workerPOJO) {
            throw new IllegalArgumentException(LogCodes.getLog("02101", srvID));
        }

        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(
            COMPONENT_NAME_WS, WORKS_STORE_KEY_WS);

        if (workers == null) {
            workers = new HashMap<String, Object>();
        }
        // A duplicate ID is logged and ignored: the first registered implementation and its method
        // table stay in place.
        if (workers.containsKey(srvID)) {
            LOGGER.e("02102", srvID);
            return;
        }
        Map<String, Method> publicMethods = new HashMap<String, Method>();

        // getMethods includes inherited public methods. The key is the name followed by parameter
        // type names with no separator, e.g. sayHello(String, int) gives
        // "sayHellojava.lang.Stringint", so overloads get distinct keys.
        for (Method m : workerPOJO.getClass().getMethods()) {
            StringBuilder mSigs = new StringBuilder();
            mSigs.append(m.getName());

            for (Class<?> paramType : m.getParameterTypes()) {
                mSigs.append(paramType.getName());
            }

            publicMethods.put(mSigs.toString(), m);
        }

        Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
            .get(COMPONENT_NAME_WS, WORKERMETHODS_STORE_KEY_WS);
        if (workerMethods == null) {
            workerMethods = new HashMap<String, Map<String, Method>>();
        }
        // Both maps are written back to the store on each call, so the first call is what creates
        // them there.
        workerMethods.put(srvID, publicMethods);
        workers.put(srvID, workerPOJO);
        dataStoreService.put(COMPONENT_NAME_WS, WORKS_STORE_KEY_WS, workers);
        dataStoreService.put(COMPONENT_NAME_WS, WORKERMETHODS_STORE_KEY_WS, workerMethods);
    }

    /**
     * Returns null when no worker map is stored yet or the name is unknown.
     */
    public Object getWorker(String serviceName) {
        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(
            COMPONENT_NAME_WS, WORKS_STORE_KEY_WS);
        if (workers == null) {
            return null;
        }

        return workers.get(serviceName);
    }

    /**
     * Removes only from the worker map; nothing happens when no worker map has been stored yet.
     */
    synchronized public void removeWorker(String workerName) {

        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(
            COMPONENT_NAME_WS, WORKS_STORE_KEY_WS);
        if (workers != null) {
            workers.remove(workerName);
        }
    }

    /**
     * Unlike addWorker, a repeated key replaces the earlier metadata.
     */
    public void addMetadata(String key, ServiceMetadata metadata) {
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
            .get(COMPONENT_NAME_WS, METADATAS_STORE_KEY_WS);
        if (metadatas == null) {
            metadatas = new HashMap<String, ServiceMetadata>();
        }
        metadatas.put(key, metadata);
        dataStoreService.put(COMPONENT_NAME_WS, METADATAS_STORE_KEY_WS, metadatas);
    }

    public void removeMetadata(String key, ServiceMetadata metadata) {
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
            .get(COMPONENT_NAME_WS, METADATAS_STORE_KEY_WS);
        // When nothing is stored yet, an empty map is created and stored, so after this call the
        // metadata key always holds a map.
        if (metadatas == null) {
            metadatas = new HashMap<String, ServiceMetadata>();
        }
        metadatas.remove(key);

        dataStoreService.put(COMPONENT_NAME_WS, METADATAS_STORE_KEY_WS, metadatas);
    }
}
