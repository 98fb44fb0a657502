/*
 * Routes calls on an imported service either to an implementation object bound from another
 * application in the same JVM or to the normal remote invocation path inherited from
 * SofaServiceProxy. binding stores the target object and the caller and target runtime contexts
 * and turns on local routing; unbinding turns it off and drops the target and method cache.
 * doInvoke goes local only while bound and while isCurrentZone accepts the zone. Async methods are
 * handed to a thread pool keyed by the caller application. Sync methods either run inline,
 * switching class loader and thread locals and deep-copying arguments and results between the two
 * applications' class loaders, or run on the target application's pool with a timeout.
 */
package com.alipay.sofa.rpc.multideploy.process;

import com.alibaba.deepclone.kryo.Kryo;
import com.alipay.ambush.api.AmbushRPCUtil;
import com.alipay.ambush.chain.api.CodeWrapper;
import com.alipay.ambush.chain.impl.SimpleCodeWrapper;
import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.tracer.Rpc2JvmTracer;
import com.alipay.remoting.rpc.RpcResponseFuture;
import com.alipay.remoting.rpc.exception.InvokeServerException;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.routeclient.ElasticMethodStateEnum;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.sofa.rpc.api.future.SofaResponseFuture;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.invoke.AlipayRpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.LdcInfo;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.hookservice.ZonerouteProcessInvokeHook;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBinding;
import com.alipay.sofa.rpc.multideploy.deepclone.DeepCloner;
import com.alipay.sofa.rpc.multideploy.process.task.CallbackTask;
import com.alipay.sofa.rpc.multideploy.process.task.FutureTask;
import com.alipay.sofa.rpc.multideploy.process.task.OnewayTask;
import com.alipay.sofa.rpc.multideploy.process.thread.MultipleThreadPoolManager;
import com.alipay.sofa.rpc.process.ProcessInvokeHook;
import com.alipay.sofa.rpc.process.RPCProtocolTemplateService;
import com.alipay.sofa.rpc.process.SofaServiceProxy;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.service.hsf.tbremoting.invoke.HSFResponseFuture;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.api.ZoneClientHolder;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;
import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.aop.support.AopUtils;

/**
 * SofaServiceProxy for multideploy rpc2jvm.
 * 
 *
 */
public class AlipaySofaServiceProxy extends SofaServiceProxy implements RemotingBinding {
    /**
     * logger
     */
    private static final Log                 LOGGER                           = LogFactory
                                                                                 .getLog(AlipaySofaServiceProxy.class);
    /**
     * 是否已经JVM发布过
     */
    private AtomicBoolean                    isJVMBinding                     = new AtomicBoolean(false);

    /**
     * server target(non-proxy)
     */
    private Object                           proxy;
    /**
     * TargetComponentRuntimeService
     */
    private SofaRuntimeContext                    targetSofaRuntimeContext;

    /**
     * Context of the calling application: its name selects the async thread pool and is used in
     * tracing and logging, and its class loader receives deep-copied return values.
     */
    private SofaRuntimeContext                    sourceSofaRuntimeContext;
    /**
     * Lock held by binding and unbinding so the flag, target, contexts and method cache are
     * changed together.
     */
    private final Object                     monitor                          = new Object();
    /**
     * Reflective handle to Thread's private threadLocals field, set once in the static block; the
     * inline call reads it to save the current thread's map before ThreadLocalHacker clears it and
     * to restore it afterwards.
     */
    private static Field                     threadLocalField                 = null;
    /**
     * key: 接口方法, value: 服务中的目标方法
     */
    private ConcurrentMap<Method, Method>    methodCache;

    public static final String               CHECK_THREADPOOL_TIMEOUT         = "check_threadpool_timeout";
    /**
     * Read once at class load; an unset property gives true, and any value other than "true" in
     * any letter case gives false.
     */
    public static final boolean              openCheckTimeOut                 = Boolean.parseBoolean(System
                                                                                  .getProperty(
                                                                                      CHECK_THREADPOOL_TIMEOUT,
                                                                                      "true"));
    /**
     * Unlike the flag above, this is true only for the exact string "true", so an unset property
     * leaves Kryo off and every copy goes through DeepCloner.
     */
    private static final boolean             CLOUDENGINE_USE_KRYO_DEEPCLONE   = "true".equals(System
                                                                                  .getProperty("cloudengine_use_kryo_deepclone"));


    /**
     * sofaServiceMetadata
     */
    private SofaServiceMetadata sofaServiceMetadata;

    /**
     * to invokeHook
     */
    private ProcessInvokeHook processInvokeHook = GuiceSingleton.getGuice().getInstance(ZonerouteProcessInvokeHook.class);

    /**
     * One DeepCloner shared by all instances; it is the only copier when Kryo is off and the
     * fallback when a Kryo copy throws.
     */
    private static DeepCloner deepCloner = new DeepCloner();

    static {
        // A failure here is logged and not rethrown, so the class still loads with
        // threadLocalField left null.
        try {
            threadLocalField = Thread.class.getDeclaredField("threadLocals");
            threadLocalField.setAccessible(true);
        } catch (Throwable e) {
            LOGGER.e(null, e, AlipayLogCodes.ERROR_INIT_ALIPAY_SOFA_SERVICE_PROXY);
        }
    }

    /**
     * construct AlipaySofaServiceProxy.
     * 
     * @param metadata
     * @param rpcProtocolTemplateService
     */
    public AlipaySofaServiceProxy(ServiceMetadata metadata,
            RPCProtocolTemplateService rpcProtocolTemplateService) {
        // Construction fails unless the inherited metadata is a SofaServiceMetadata, because every
        // later method relies on its Sofa-specific accessors such as async flags, timeouts and
        // zone settings.
        super(metadata, rpcProtocolTemplateService);
        if (serviceMetadata instanceof SofaServiceMetadata) {
            sofaServiceMetadata = (SofaServiceMetadata) serviceMetadata;
        } else {
            throw new IllegalArgumentException("serviceMetadata is not instance of SofaServiceMetadata.");
        }
    }
    @Override
    public Object doInvoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The proxy parameter is not used; local calls go to the bound target field. Because of
        // short-circuiting, zone resolution runs only when a binding is active.
        if (isJVMBinding.get() && isCurrentZone(method, args)) {
            return doInvokeJVMBinding(method,args);
        } else {
            return doRemotingInvoke(method, args);
        }
    }

    /**
     * JVM调用
     * 
     * @param targetMethod 
     * @param targetArguments
     * @return
     * @throws Throwable
     */
    protected Object doInvokeJVMBinding(final Method targetMethod,
            final Object[] targetArguments) throws Throwable {
        Object result = null;
        Throwable exception = null;
        // 判断异步方法 oneway callback future
        String method = getTargetMethod(targetMethod).getName();
        // Async settings are looked up by the name of the implementation method, so overloads with
        // the same name share one setting.
        if (sofaServiceMetadata.isAsyncMethod(method)) {

            AsyncMethodSpecial asyncallMethod = sofaServiceMetadata.getAsyncMethodSpecial(method);
            // Oneway: the task is queued on the pool keyed by the caller application and null is
            // returned without waiting; the tracer context opened by
            // handleRpc2JvmContextOnClientSend is popped in finally even if submit throws.
            if (asyncallMethod.isOneway()) {
                handleRpc2JvmContextOnClientSend(method);
                try {
                    MultipleThreadPoolManager.getThreadPoolWhenAsync(sourceSofaRuntimeContext.getAppName()).submit(
                        new OnewayTask(targetMethod, targetArguments, this));
                } finally {
                    Rpc2JvmTracer.popRpc2JvmLogContext();
                }

                // 异步返回值为空
                return null;
            } else if (asyncallMethod.isFuture()) {
                // Future: a FutureTask carrying the per-method timeout is queued, and its Java
                // Future is wrapped in an RpcResponseFuture adapter that callers fetch through the
                // HSF or SOFA future holders.
                handleRpc2JvmContextOnClientSend(method);

                try {
                    // 排队
                    final Future<Object> future1 = MultipleThreadPoolManager.getThreadPoolWhenAsync(sourceSofaRuntimeContext.getAppName()).submit(
                        new FutureTask(sourceSofaRuntimeContext.getAppName(), targetMethod, targetArguments, this, getTimeout(method)));
                    // 设置future
                    RpcResponseFuture rpcResponseFuture = new RpcResponseFuture(null, null) {

                        // An ExecutionException from the task is wrapped as InvokeServerException;
                        // an InterruptedException passes through unchanged.
                        @Override
                        public Object get() throws InvokeServerException,
                                                        InterruptedException {
                            try {
                                return future1.get();
                            } catch (ExecutionException e) {
                                throw new InvokeServerException("rpc transform jvm error, ", e);
                            }
                        }

                        // A negative timeout waits without limit; otherwise it waits that many
                        // milliseconds, e.g. 500 gives up after 500 ms with
                        // InvokeTimeoutException. Every other exception, including interruption,
                        // is wrapped as InvokeServerException.
                        @Override
                        public Object get(int timeout) throws InvokeServerException,
                                                      InterruptedException,
                                                      InvokeTimeoutException {
                            try {
                                if (timeout < 0) {
                                    return future1.get();
                                } else {
                                    return future1.get(timeout, TimeUnit.MILLISECONDS);
                                }
                            } catch (TimeoutException e) {
                                throw new InvokeTimeoutException(e.getMessage(), e);
                            } catch (Exception e) {
                                throw new InvokeServerException("rpc transform jvm error, ", e);
                            }
                        }

                        @Override
                        public boolean isDone() {
                            return future1.isDone();
                        }
                    };

                    // The same adapter is registered with both future holders so a caller using
                    // either API can retrieve it.
                    HSFResponseFuture.setFuture(rpcResponseFuture);
                    SofaResponseFuture.setFuture(rpcResponseFuture);
                } finally {
                    Rpc2JvmTracer.popRpc2JvmLogContext();
                }
            }

            // Covers plain callbacks and Alipay reliable callbacks; a SofaRequest is built through
            // the zone-route hook, its fields set from the metadata and target method, and the
            // task is queued on the caller's async pool.
            if (isCallBack(asyncallMethod)) {

                handleRpc2JvmContextOnClientSend(method);
                try {
                    // 创建一个sofaRequest
                    SofaRequest request = processInvokeHook.createSofaRequest(sofaServiceMetadata,targetMethod,targetArguments);

                    request.setTargetServiceUniqueName(sofaServiceMetadata.getUniqueName());
                    request.setMethodName(targetMethod.getName());
                    // Signatures are class names in parameter order, e.g. (int, java.lang.String)
                    // gives ["int", "java.lang.String"].
                    request.setMethodArgSigs(createParamSignature(targetMethod.getParameterTypes()));
                    request.setMethodArgs(targetArguments);
                    request.setMethod(targetMethod);
                    request.setTargetAppName(targetSofaRuntimeContext.getAppName());

                    MultipleThreadPoolManager.getThreadPoolWhenAsync(sourceSofaRuntimeContext.getAppName()).submit(
                        new CallbackTask(targetMethod, targetArguments, sofaServiceMetadata, this, method, asyncallMethod, request , getTimeout(method)));
                } finally {
                    Rpc2JvmTracer.popRpc2JvmLogContext();
                }
            }
        } else {
            // 以下是同步调用流程
            try {
                // Sync path: tracing starts and data collection records the call before
                // invocation, with no result yet.
                handleRpc2JvmContextOnClientSend(method);
                AmbushRPCUtil.processDataCollect(targetMethod, targetArguments, "sync", null, true, false);
                // 判断超时的两种方式：1.配置某一个service超时不suspend 2.线程池 都是检查超时时间，但两种方式存在轻微区别
                if (!isTimeoutInMultiple(sourceSofaRuntimeContext, targetSofaRuntimeContext)) {
                    // 默认统一（只有超时时间）
                    result = doInvokeJVMBindingInternal(targetMethod, targetArguments, AbstractLogContext.get());
                } else {
                    // server端进行超时判断
                    SofaResponse response;
                    try {
                        // Server-side timeout mode: the task runs on the target application's
                        // pool, not the caller's async pool, and the caller waits at most the
                        // method timeout; a TimeoutException is caught below and rethrown.
                        long timeout = getTimeout(method);
                        Future future1 = MultipleThreadPoolManager.getThreadPool(
                            targetSofaRuntimeContext.getAppName()).submit(
                            new FutureTask(targetSofaRuntimeContext.getAppName(), targetMethod,
                                targetArguments, this, timeout));
                        // The task reports through a SofaResponse; an error response is turned
                        // into a plain Exception carrying only its error message.
                        response = (SofaResponse) future1.get(timeout, TimeUnit.MILLISECONDS);
                    } finally {
                        Rpc2JvmTracer.popRpc2JvmLogContext();
                    }
                    if (response.isError()) {
                        throw new Exception(response.getErrorMsg());
                    }
                    result = response.getAppResponse();
                }
            } catch (Throwable e) {
                // Any failure is kept and rethrown unchanged below, so application exceptions
                // reach the caller with their original type.
                exception = e;
            }
        }
        if (exception != null) {
            // 应用异常直接抛出
            throw exception;
        } else {
            return result;
        }

    }

    /**
     * Null or empty parameter types give an empty array rather than null.
     */
    private String[] createParamSignature(Class[] args) {
        if (args == null || args.length == 0) {
            return new String[0];
        }
        String[] paramSig = new String[args.length];
        for (int x = 0; x < args.length; x++) {
            paramSig[x] = args[x].getName();
        }
        return paramSig;
    }

    /**
     * True for a plain callback, or for an AlipayAsyncMethodSpecial marked as a reliable callback.
     */
    private boolean isCallBack(AsyncMethodSpecial asyncallMethod) {
        if (asyncallMethod.isCallback()) {
            return true;
        }
        if (asyncallMethod instanceof AlipayAsyncMethodSpecial) {

            AlipayAsyncMethodSpecial alipayAsyncMethodSpecial = (AlipayAsyncMethodSpecial) asyncallMethod;
            if (alipayAsyncMethodSpecial.isReliableCallback()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据接口中的方法获取服务中的方法
     * <p>
     * 为何不直接使用接口方法?
     * 1. 因为方法可能是多个接口的公用方法，需要明确对象，对象参数存在子类
     * 2. 为防止发布重写过的方法
     *
     * @param method 接口方法
     *
     * @return 对应的实现类方法，找不到时抛出异常
     */
    protected Method getTargetMethod(Method method) {
        // The cache maps interface methods to implementation methods and is created by binding; on
        // a miss a JDK dynamic proxy target is searched through its interfaces in declared order,
        // first match wins, and any other target through its class hierarchy.
        Method targetMethod = methodCache.get(method);
        if (targetMethod == null) {
            if (isJdkDynamicProxy(proxy)) {
                Class<?>[] interfaces = proxy.getClass().getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    targetMethod = matchMethod(method, interfaces[i]);
                    if (targetMethod != null) {
                        break;
                    }
                }
            } else {
                targetMethod = matchMethod(method, proxy.getClass());
            }

            // No match means the bound target cannot serve this method, reported as
            // IllegalStateException naming the target and its application.
            if (targetMethod == null) {
                throw new IllegalStateException(this.proxy + " in "
                                                + targetSofaRuntimeContext.getAppName()
                                                + " don't have the method " + method);
            }

            // Two threads missing at once may both search; putIfAbsent keeps the first stored
            // entry, and each returns the method it found.
            methodCache.putIfAbsent(method, targetMethod);
        }

        return targetMethod;
    }

    /**
     * Null gives false.
     */
    public static boolean isJdkDynamicProxy(Object object) {
        return object != null && Proxy.isProxyClass(object.getClass());
    }

    /**
     * 按方法名和参数类型匹配方法，支持方法重写
     *
     * @param method
     * @param clazz
     * @return
     */
    private static Method matchMethod(Method method, Class<?> clazz) {
        // Interfaces contribute their declared methods and those of their superinterfaces; classes
        // contribute their own declared methods, then each superclass's, stopping before Object.
        // The first entry with equal name and parameter class names is returned, so an override in
        // a subclass is found before the superclass version. Return types are not compared.
        List<Method> metdhods = new ArrayList();
        if (clazz.isInterface()) {
            // 为从接口获取的方法
            getInterfaceMethods(clazz, metdhods);
        } else {
            getClassMethods(clazz, metdhods);
        }
        for (Method met : metdhods) {
            if (met.getName().equals(method.getName())
                    && arrayParameterEq(met.getParameterTypes(), method.getParameterTypes())) {
                return met;
            }
        }
        return null;
    }

    /**
     * Depth-first over superinterfaces; a superinterface reached through two paths is listed
     * twice, which does not change the first-match result.
     */
    private static void getInterfaceMethods(Class<?> clazz, List<Method> list) {
        if (clazz == Object.class || clazz == null) {
            return;
        }
        final Class<?> sc = clazz;
        for (Method m : sc.getDeclaredMethods()) {
            list.add(m);
        }
        Class<?>[] interfaces = sc.getInterfaces();
        for (Class<?> inter : interfaces) {
            getInterfaceMethods(inter, list);
        }
    }

    /**
     * Recursion ends at Object or at null, the superclass of Object and of interfaces;
     * getDeclaredMethods also yields private and static methods.
     */
    private static void getClassMethods(Class<?> clazz, List<Method> list) {
        if (clazz == Object.class || clazz == null) {
            return;
        }
        final Class<?> sc = clazz;
        for (Method m : sc.getDeclaredMethods()) {
            list.add(m);
        }
        getClassMethods(sc.getSuperclass(), list);
    }

    /**
     * 方法的参数类型的全类名标识符进行全相等判定
     * <p>
     * 如果有多个类加载器，会出现ClassA.equals(ClassaA)是不相等的
     * 需要判定{@link Class#getName()}进行判定
     * <p>
     * 例如tomcat缺省一般有三个类加载器，可以把包拷贝多个进行重定义多个类
     *
     * @param a1 参数列表1
     * @param a2 参数列表2
     * @return
     */
    private static boolean arrayParameterEq(Class<?>[] a1, Class<?>[] a2) {
        // Null is treated as an empty list, e.g. null against a zero-length array is equal. Types
        // compare by class name, so same-named classes from different class loaders count as
        // equal.
        if (a1 == null) {
            return a2 == null || a2.length == 0;
        }

        if (a2 == null) {
            return a1.length == 0;
        }

        if (a1.length != a2.length) {
            return false;
        }

        for (int i = 0; i < a1.length; i++) {
            if (!a1[i].getName().equals(a2[i].getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * must call this.popThreadContextClassLoader immediately at the final block,
     * otherwise classloader leak would happen.
     *
     * @param newContextClassLoader
     */
    private void pushThreadContextClassLoader(ClassLoader newContextClassLoader) {
        // A null loader leaves the thread's current loader in place.
        if (newContextClassLoader != null) {
            Thread.currentThread().setContextClassLoader(newContextClassLoader);
        }
    }

    /**
     * Restores the saved loader as given, even when it was null.
     */
    private void popThreadContextClassLoader(ClassLoader tcl) {
        Thread.currentThread().setContextClassLoader(tcl);
    }

    @Override
    public void binding(Object target, SofaRuntimeContext sourceComponentRuntimeService , SofaRuntimeContext targetComponentRuntimeService) throws Exception {
        // A fresh cache per binding drops method mappings of any earlier target. doInvoke reads
        // the flag without taking this lock.
        synchronized (monitor) {
            isJVMBinding.set(true);
            proxy = target;
            sourceSofaRuntimeContext = sourceComponentRuntimeService;
            targetSofaRuntimeContext = targetComponentRuntimeService;
            methodCache = new ConcurrentHashMap<Method, Method>();
        }
    }

    @Override
    public void unbinding(Object target) throws Exception {
        // The target argument is not consulted; the runtime contexts are left as they were.
        synchronized (monitor) {
            isJVMBinding.set(false);
            proxy = null;
            methodCache = null;
        }
    }

    /**
     * 用于本zone必备（化整为零）<br>
     * 按照原有的方式走一遍流程，逻辑相同<br>
     * <pre>
     * 步骤：
     * 1） 判断zone值相等
     * </pre>
     *
     * @param targetMethod method to invoke
     * @param targetArguments arguments for method invocation
     * @return whether the target zone is the current zone
     */
    protected boolean isCurrentZone(Method targetMethod, Object[] targetArguments) {
        // Solo模式直接可以点发点到
        if (sofaServiceMetadata.isZpOnly()) {
            // Zone-only services never take the local path, so every call goes remote.
            return false;
        }

        /* 非Solo模式走如下逻辑 */
        if (ZoneClientHolder.isZoneMode()) {
            // Zones are compared in upper case, e.g. self zone "gz00a" and target " gz00a " both
            // become "GZ00A" and match.
            String self_zone = ZoneClientHolder.self_zone.toUpperCase();
            String appName = sofaServiceMetadata.getAppName();
            String targetZone = "";

            // Zone info already in the invocation context takes precedence; without it the target
            // zone is parsed from the method arguments using the service's zone route map.
            LdcInfo ldcInfo = AlipayRpcInvokeContext.getLdcInfo();
            if (null == ldcInfo) {
                ZoneRouteParserContext zoneRouteParserContext = ZoneClientHolder.getZoneRouteParserContext(targetMethod,targetArguments,sofaServiceMetadata.getUniqueId(),sofaServiceMetadata.getZoneRouteMap());
                targetZone = zoneRouteParserContext.getTargetZone();
                if (!Strings.isNullOrEmpty(targetZone)) {
                    targetZone = targetZone.trim().toUpperCase();
                }

                // A uid is used only when parsing gave no target zone. ELASTIC_DEFAULT looks up by
                // uid with eid forced to "-1", ELASTIC_UNDEFAULT by uid with the parsed eid, and
                // anything else, including a null state, by uid alone. The resolved zone is
                // written back into the parser context.
                String uid = zoneRouteParserContext.getUid();
                if (!Strings.isNullOrEmpty(uid)) {
                    uid = uid.trim();
                    // 只有standalone, zonehint未指定才进行塞targetzone
                    if (Strings.isNullOrEmpty(targetZone)) {
                        ElasticMethodStateEnum state = ZoneClientHolder.checkServcieElastic(appName,sofaServiceMetadata.getUniqueName(),targetMethod.getName(),sofaServiceMetadata.getInterfaceName());
                        String eid = zoneRouteParserContext.getEid();
                        switch(state == null ? ElasticMethodStateEnum.NO_ELASTIC : state){
                            case ELASTIC_DEFAULT:
                                eid = "-1";
                                targetZone = ZoneClientHolder.getZoneInfByUidEid(uid,eid,appName,true).getZoneName();
                                break;
                            case ELASTIC_UNDEFAULT:
                                targetZone = ZoneClientHolder.getZoneInfByUidEid(uid,eid,appName,true).getZoneName();
                                break;
                            default:
                                targetZone = ZoneClientHolder.getZoneInfByUid(uid,appName).getZoneName();
                                break;
                        }
                        zoneRouteParserContext.setTargetZone(targetZone);
                    }
                }
            } else {
                targetZone = ldcInfo.getTargetZone();
            }
            // targetZone为空，点发点（通配）
            if (!Strings.isNullOrEmpty(targetZone)) {
                ZoneInfo ztemp = ZoneClientHolder.queryZoneInfo(appName, targetZone);
                if (ztemp != null && ztemp.czoneIs()) {
                    return true;
                }
                return self_zone.equals(targetZone.trim().toUpperCase());
            }
        }
        return true;
    }

    /**
     * 本 rpc2jvm client 端 send 调用前，处理 rpc2jvm 调用上下文。
     *
     */
    private void handleRpc2JvmContextOnClientSend(String methodName) {
        // Opens the caller-side tracer entry; failures are only logged so tracing cannot stop the
        // call. The entry is closed by popRpc2JvmLogContext or handleRpc2JvmContextOnClientReturn.
        try {
            String serviceName = sofaServiceMetadata.getUniqueName();
            String currentApp = sourceSofaRuntimeContext.getAppName();
            String targetApp = targetSofaRuntimeContext.getAppName();

            Rpc2JvmTracer rpc2JvmTracer = TracerFactory.getRpc2JvmTracer();
            rpc2JvmTracer.invokeStart(currentApp, serviceName, methodName, targetApp);
        } catch (Throwable e) {
            LOGGER.e(sourceSofaRuntimeContext.getAppName(), e, AlipayLogCodes.ERROR_START_RPC2JVM);
        }
    }



    /**
     * mock mtrace log context if necessary
     * @param targetMethod
     * @param targetArguments
     * @param parentLogContext
     * @return
     * @throws Throwable
     */
    public Object doInvokeJVMBindingInternal(final Method targetMethod,
                                              final Object[] targetArguments,
                                              final AbstractLogContext parentLogContext)
                                                                                                          throws Throwable {
        // The outer invokeRpc2Jvm call below is tagged "ASYNC" or "SYNC" from the service's async
        // setting.
        String invokeType = getInvokeType(targetMethod);


        /* CodeWrapper接口编程来处理以下逻辑 */

        final Method method = getTargetMethod(targetMethod);
        // Everything below runs on the calling thread: save thread locals and context loader,
        // clear thread locals, switch to the target application's loader, copy arguments in,
        // invoke, copy the result out, then restore all of it in finally.
        CodeWrapper codeWrapper = new SimpleCodeWrapper(targetArguments) {
            @SuppressWarnings("rawtypes")
            @Override
            public Object call() throws Exception {

                Object retVal = null;
                Thread currentThread = Thread.currentThread();
                // Saved before any change so finally can restore the caller's thread-local map
                // even if cloning or invocation throws.
                Object oldThreadLocal = threadLocalField.get(currentThread);
                ClassLoader tcl = currentThread.getContextClassLoader();

                try {
                    ThreadLocalHacker.clearThreadLocalIfNecessary(
                            sourceSofaRuntimeContext.getAppName(), oldThreadLocal, parentLogContext);
                    pushThreadContextClassLoader(targetSofaRuntimeContext.getAppClassLoader());

                    // args is the array held by this wrapper; a new array receives the copies so
                    // the caller's arguments are not replaced.
                    Object[] oldArguments = args;
                    Object[] arguments = new Object[oldArguments.length];

                    // 参数深拷贝到目标应用的类加载器
                    for (int i = 0; i < arguments.length; i++) {

                        // Null stays null. Each other argument is copied into the target
                        // application's class loader, by Kryo when enabled, with any Kryo failure
                        // logged and retried through DeepCloner.
                        if (oldArguments[i] == null) {
                            arguments[i] = null;
                        }else {
                            if(CLOUDENGINE_USE_KRYO_DEEPCLONE){
                                try{
                                    arguments[i] = Kryo.getKryo().copy(oldArguments[i],targetSofaRuntimeContext.getAppClassLoader());
                                }catch (Throwable e){
                                    LOGGER.e(
                                            sourceSofaRuntimeContext.getAppName(), e, AlipayLogCodes.ERROR_KRYO_SERIALIZE);

                                    arguments[i] =  deepCloner.deepClone(oldArguments[i], targetSofaRuntimeContext.getAppClassLoader());
                                }
                            }else {
                                arguments[i] =  deepCloner.deepClone(oldArguments[i], targetSofaRuntimeContext.getAppClassLoader());
                            }
                        }
                    }

                    Object temp = null;
                    // The inner wrapper calls the bound target reflectively with the copied
                    // arguments, so the implementation sees only objects of its own class loader.
                    CodeWrapper codeWrapper = new SimpleCodeWrapper(arguments) {
                        @Override
                        public Object call() throws Exception {
                            try {
                                return AopUtils.invokeJoinpointUsingReflection(proxy, method, args);
                            } catch (Throwable throwable) {
                                // Checked and runtime exceptions reach the caller unchanged. An
                                // Error is logged and then reaches the caller unchanged too. Any
                                // other Throwable is logged and the call yields null.
                                if(throwable instanceof Exception){
                                    throw (Exception)throwable;
                                }
                                LOGGER.e(sourceSofaRuntimeContext.getAppName(),throwable, AlipayLogCodes.ERROR_INVOKE_JVM_BINDING_INTERNAL);
                                if(throwable instanceof Error){
                                    throw (Error)throwable;
                                }
                                return null;
                            }
                        }
                    };

                    String invokeType = "ASYNC";
                    String methodName = getTargetMethod(targetMethod).getName();
                    if (!sofaServiceMetadata.isAsyncMethod(methodName) ) {
                        invokeType = "SYNC";
                    }

                    // The inner call passes true and the outer call passes false as the fifth
                    // argument; both carry the service unique id.
                    temp = AmbushRPCUtil.invokeRpc2Jvm(codeWrapper,method,arguments,invokeType,true,sofaServiceMetadata.getUniqueId());

                    // A null result skips copying back; the finally block still restores state and
                    // closes tracing.
                    if(temp == null){
                        return null;
                    }

                    // 返回值深拷贝回调用方应用的类加载器
                    if(CLOUDENGINE_USE_KRYO_DEEPCLONE){
                        try{
                            retVal = Kryo.getKryo().copy(temp,sourceSofaRuntimeContext.getAppClassLoader());
                        }catch (Throwable e){
                            LOGGER.e(
                                    sourceSofaRuntimeContext.getAppName(), e, AlipayLogCodes.ERROR_KRYO_DESERIALIZE);
                            retVal = deepCloner.deepClone(temp, sourceSofaRuntimeContext.getAppClassLoader());
                        }
                    }else {
                        retVal = deepCloner.deepClone(temp, sourceSofaRuntimeContext.getAppClassLoader());
                    }

                } finally {
                    // Class loader first, then thread locals; data collection for sync methods
                    // then records the copied result, which stays null when the call threw, and
                    // the tracer entry is closed on success and failure alike.
                    popThreadContextClassLoader(tcl);
                    ThreadLocalHacker.restoreThreadLocal(
                            sourceSofaRuntimeContext.getAppName(),
                            oldThreadLocal, parentLogContext);
                    String method = getTargetMethod(targetMethod).getName();
                    if (!sofaServiceMetadata.isAsyncMethod(method)) {
                        AmbushRPCUtil.processDataCollect(targetMethod, args,"sync", retVal, false, false);
                    }
                    handleRpc2JvmContextOnClientReturn();
                }
                return retVal;
            }
        };
        return AmbushRPCUtil.invokeRpc2Jvm(codeWrapper,getTargetMethod(targetMethod),targetArguments,invokeType,false,sofaServiceMetadata.getUniqueId());

    }


    /**
     * "ASYNC" when the implementation method's name is configured as async, otherwise "SYNC".
     */
    private String getInvokeType( Method method) {

        String invokeType = "ASYNC";
        String methodName = getTargetMethod(method).getName();
        if (!sofaServiceMetadata.isAsyncMethod(methodName)) {
            invokeType = "SYNC";
        }
        return invokeType;
    }

    /**
     * The protocol is the first key of the importers map, upper-cased. For XFIRE the http.timeout
     * property in milliseconds is used, defaulting to 10000, and values of zero or below, e.g.
     * "0", also give 10000; a non-numeric value throws NumberFormatException. Other protocols take
     * the method's configured timeout, defaulting to 3000, with zero or below giving 3000.
     */
    private long getTimeout(String method) {
        String rpcType = ((String) sofaServiceMetadata.getImporters().keySet().iterator().next())
            .toUpperCase();
        if ("XFIRE".equals(rpcType)) {
            long timeout = 10000;
            String timeoutStr = sofaServiceMetadata.getProperty("http.timeout");
            if (Strings.isNullOrEmpty(timeoutStr)) {
                // 10s
                timeout = 10000;
            } else {
                timeout = Long.parseLong(timeoutStr);
            }
            if (timeout <= 0) {
                timeout = 10000;
            }
            return timeout;
        } else {
            // 默认3S
            long timeout = 3000;
            MethodSpecial methodSpecial = sofaServiceMetadata.getMethodSpecial(method);
            if (methodSpecial != null) {
                timeout = methodSpecial.getTimeout();
            }
            if (timeout <= 0) {
                timeout = 3000;
            }
            return timeout;
        }
    }


    /**
     * True only when both the service and global settings enable it, the two applications differ
     * and the target application's thread pool is open; a call within the same application always
     * runs inline.
     */
    private boolean isTimeoutInMultiple(SofaRuntimeContext sourceComponentRuntimeService, SofaRuntimeContext targetComponentRuntimeService) {

        if (sofaServiceMetadata.isTimeoutInMultiple() && MultiDeployUtil.isTimeoutInMultiple()) {
            if (targetComponentRuntimeService.getAppName().equals(sourceComponentRuntimeService.getAppName())) {
                return false;
            } else if (!MultipleThreadPoolManager.isThreadPoolOpen(targetComponentRuntimeService.getAppName())){
                // 没开不检测
                return false;
            } else {
                return true;
            }
        }
        // 全局不开启不检测
        return false;

    }

    /**
     * 本 rpc2jvm client 端 return （同步直接返回，异步发送完毕后返回）前，处理 rpc2jvm 调用上下文。
     */
    private void handleRpc2JvmContextOnClientReturn() {
        // Closes the caller-side tracer entry opened before the call; failures are logged and not
        // thrown.
        try {
            Rpc2JvmTracer rpc2JvmTracer = TracerFactory.getRpc2JvmTracer();
            rpc2JvmTracer.invokeReturn();
        } catch (Throwable e) {
            LOGGER.e(sourceSofaRuntimeContext.getAppName(), e, AlipayLogCodes.ERROR_HANDLE_RPC2JVM_TRACER);
        }
    }

}
