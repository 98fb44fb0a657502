/*
 * Turns a request into a synchronous web-service call through an XFire client proxy. It caches one
 * XFire Service per metadata uuid and one proxy per target URL plus uuid, and builds each under a
 * per-key lock drawn from one of two lock pools. It then calls the request's method reflectively
 * on the proxy and maps failures to RPC exceptions; a socket timeout anywhere in the cause chain
 * becomes a timeout exception. The factories come from the injected init service through the
 * setter, which must run before invoke, and the proxy map is replaced copy-on-write so lookups
 * need no lock.
 */
package com.alipay.sofa.rpc.remoting.ws.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.remoting.ws.res.MonitoredXFireServletTransport;
import com.alipay.sofa.rpc.remoting.ws.service.XFireInitService;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.ServiceFactory;
import org.springframework.util.Assert;

/**
 * xfire调用组件
 * 
 */
@Singleton
public class XFireSyncInvokeComponent implements XFireInvokeService {

    /**
     * Set only by setXFireInitService, together with proxyFactory; invoke rejects every call while
     * either is still null.
     */
    private ServiceFactory      serviceFactory        = null; //服务工厂
    private XFireProxyFactory   proxyFactory          = null; //代理工厂
    @Inject
    private XFireInitService    xfireInitService      = null;

    /**
     * Keyed by metadata uuid alone, so every target URL for the same uuid shares one Service.
     */
    private final Map<String, Service> serviceMap          = new ConcurrentHashMap<String, Service>();

    /**
     * 代理存放池,key格式:targetUrl+":"+uuid,为了实现copyonwrite
     */
    private volatile Map<String, Object> proxyInstances     = new HashMap<String, Object>();

    /**
     * 加锁池 key:uuid
     */
    private final ConcurrentHashMap<String, Object> lockPool                = new ConcurrentHashMap<String, Object>();

    /**
     * proxy级别的锁池 
     */
    private final ConcurrentHashMap<String, Object> ipLockPool              = new ConcurrentHashMap<String, Object>();

    /**
     * Asserts that the init service exposes a proxy factory, a service factory and an XFire
     * instance before copying the two factories; a failed assertion leaves both fields null.
     */
    @Inject
    public void setXFireInitService(XFireInitService xfireInitService) {
        this.xfireInitService = xfireInitService;
        Assert.notNull(this.xfireInitService.getProxyFactory());
        Assert.notNull(this.xfireInitService.getServiceFactory());
        Assert.notNull(this.xfireInitService.getXFire());
        this.serviceFactory = this.xfireInitService.getServiceFactory();
        this.proxyFactory = this.xfireInitService.getProxyFactory();
    }

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, String targetURL) throws SofaRpcException {
        if (xfireInitService == null || serviceFactory == null || proxyFactory == null) {
            // 理论上不可能,除非容器中没有初始化xfire
            throw new SofaRpcException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_XFIRE_NOT_INIT));
        }

        // Assumes every request passed here is a SofaRequest; any other RequestBase subtype ends
        // in a ClassCastException.
        SofaRequest sofaRequest = (SofaRequest) request;

        //获取接口类型
        String interfaceName = metadata.getInterfaceName();
        Class<?> interfaceClass = null; 
        try {
            // Loads and initializes the interface by name through the class loader of the
            // metadata's interface class; a missing class is wrapped in a SofaRpcException naming
            // the interface.
            interfaceClass = Class.forName(interfaceName, true, metadata.getIfClazz().getClassLoader());
        } catch (ClassNotFoundException cne){
            throw new SofaRpcException(AlipayLogCodes
                .getLog(
                    AlipayLogCodes.ERROR_WS_SERVICE_CLASS_NOT_FOUND, metadata.getInterfaceName()),
                cne);
        }

        String uuid = metadata.getUuid();

        // 1. 用uuid标识service(xfire级别)
        String proxyKey = targetURL + ":" + uuid;
        String serviceKey =  uuid;

        // 2.从proxyInstances中获取同一地址下的proxy
        Object instance = proxyInstances.get(proxyKey);
        if (instance == null) {
            // 同步代理创建
            Object ipLockObj = new Object();
            // putIfAbsent makes all threads racing on one proxy key share a single lock object,
            // because a thread that loses the race adopts the winner's object; entries are never
            // removed from the pool.
            Object preIpLockObj = ipLockPool.putIfAbsent(proxyKey, ipLockObj);
            ipLockObj = preIpLockObj != null ? preIpLockObj : ipLockObj;
            synchronized (ipLockObj) {
                //成功拿到了ipLock,再次判断instance是否为null
                instance = proxyInstances.get(proxyKey);
                // Checked again under the lock because another thread may have stored the proxy
                // while this one waited, so only the first thread creates it.
                if (instance == null) {

                    //3.Service创建
                    Properties properties = metadata.getServiceProperties();
                    // Conversion runs only for a non-empty overrideTypesList and changes the
                    // Properties object in place. Once the value is a List, Properties.getProperty
                    // returns null for it, so a later pass over the same object skips conversion.
                    if (!Strings.isNullOrEmpty(properties.getProperty("overrideTypesList"))) {
                        //3.1.先对properties进行处理,转换必要配置参数类型
                        convertProperties(properties);
                    }

                    try {
                        Service service = serviceMap.get(serviceKey);
                        if (service == null) {
                            Object lockObj = new Object();
                            // Same lock pattern as for proxies but keyed by uuid, so threads
                            // building proxies for different URLs with one uuid take turns
                            // creating the Service.
                            Object preObj = lockPool.putIfAbsent(serviceKey, lockObj);
                            lockObj = preObj != null ? preObj : lockObj;
                            synchronized (lockObj) {
                                //成功拿到了lock,如果已存在service则再次判断service是否为null
                                service = serviceMap.get(serviceKey);
                                // Rechecked under the lock so only one Service is created per
                                // uuid.
                                if (service == null) {
                                    // 3.2.创建Service
                                    service = serviceFactory.create(interfaceClass, properties);
                                    //把服务元数据设置进入
                                    service.setProperty("SOFA_SERVICE_METADATA", metadata);

                                    // Published only after the metadata property is set, so other
                                    // threads that read the map get a Service that already carries
                                    // its metadata.
                                    serviceMap.put(serviceKey, service);
                                }
                            }
                        }

                        //创建Proxy
                        instance = proxyFactory.create(service, new MonitoredXFireServletTransport(), targetURL);
                    } catch (Exception e) {
                        // Any failure while creating the Service or the proxy is wrapped here and
                        // leaves proxyInstances unchanged, so the next call tries again.
                        throw new SofaRpcException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_SYNC_INVOKE), e);
                    }

                    // 4.存入proxyInstances
                    // Copy-on-write: the new proxy goes into a copy, and the field is then swapped
                    // to the copy, so a reader without the lock never sees a map while it is being
                    // changed.
                    synchronized (this) {
                        // Holding this object serializes writers for different proxy keys, whose
                        // ip locks differ; two unsynchronized copies could each drop the other's
                        // new entry.
                        Map<String, Object> copyInstances = new HashMap<String, Object>(proxyInstances);
                        copyInstances.put(proxyKey, instance);
                        proxyInstances = copyInstances;
                    }
                }
            }
        }

        // 5.调用
        Object retValue = null;
        try {
            // Marks the client send in the tracer before the remote call starts.
            TracerFactory.getRpcTracer().clientSend();
            Method method = sofaRequest.getMethod();
            // The proxy implements the loaded interface, so the request's method dispatches to the
            // XFire client, which carries out the HTTP exchange with the given arguments.
            retValue = method.invoke(instance, sofaRequest.getMethodArgs());

            return retValue;
        } catch (IllegalAccessException e) {
            throw new SofaRpcException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_ILLEGAL_METHOD), e);
        } catch (InvocationTargetException e) {
            // Walks the whole cause chain. Example: a target exception whose cause is a
            // SocketTimeoutException yields SofaTimeOutException; a chain without one falls
            // through to the generic invoke exception.
            Throwable throwable = e.getCause();
            while (throwable != null) {
                if (throwable instanceof SocketTimeoutException) {
                    throw new SofaTimeOutException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_INVOKE_EXCEPTION,
                        e.getTargetException().getMessage()), e);
                }
                throwable = throwable.getCause();
            }
            throw new SofaRpcException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_WS_INVOKE_EXCEPTION, e
                .getTargetException().getMessage()), e);
        } catch (Error error){
            // The message and cause come from the error's cause when it has one, otherwise from
            // the error itself.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            throw new SofaRpcException(cause.getMessage(), cause);
        }

    }

    /**
	 * 对Service的properties进一步处理.
	 * 
	 * 转换OverrideTypesList类
	 * @param prop
	 * @return
	 */
	private Properties convertProperties(Properties prop) {
		// 转换OverrideTypesList类
		String overrideTypesValue = prop.getProperty("overrideTypesList");
		// Splits on commas without trimming, so "a.B, c.D" gives "a.B" and " c.D" with its leading
		// space.
		List<String> overrideTypes = Splitter.on(",").splitToList(overrideTypesValue);
		if (!overrideTypes.isEmpty()) {
			// Replaces the string with the list under the same key and adds writeXsiType as true;
			// both are stored as non-String values.
			prop.put("overrideTypesList", overrideTypes);
			prop.put("writeXsiType", true);
		}
		// Returns the same object it was given; the caller ignores the result.
		return prop;
	}

    @Override
    public String getKey() {
        // Matches the "XFIRE_SYNC" key under which the module registers this component.
        return "XFIRE_SYNC";
    }

}
