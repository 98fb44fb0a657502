/*
 * Serves incoming XFire web-service calls against a held SOFA service object. Each call first
 * builds an ElasticContext from the service metadata and from an "Elastic" entry in the SOAP RPC
 * context header. If that context reports an elastic proxy, the request is forwarded through
 * ElasticClient; otherwise the matched method is invoked by reflection on the proxy object. Both
 * paths share one frame: open a server-receive trace, start the Profiler, swap in the
 * application's context class loader on a per-thread stack, and run the call through
 * AmbushRPCUtil. In finally they dump slow profiles, restore the loader, report any error and
 * close the trace with "00" or "02".
 */
package com.alipay.sofa.rpc.remoting.ws.invoke;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.ambush.api.AmbushRPCUtil;
import com.alipay.ambush.chain.api.CodeWrapper;
import com.alipay.ambush.chain.impl.SimpleCodeWrapper;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.elastic.api.ElasticChecker;
import com.alipay.sofa.rpc.elastic.api.ElasticClient;
import com.alipay.sofa.rpc.elastic.api.ElasticContext;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.ws.ctx.TraceContextHeaderUtils;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireRuntimeException;
import org.codehaus.xfire.exchange.InMessage;
import org.codehaus.xfire.fault.XFireFault;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.invoker.Invoker;
import org.codehaus.xfire.util.ServiceUtils;
import org.jdom.Element;
import org.springframework.util.StringUtils;

/**
 * XFireInvoker of SOFA Service
 * 
 */
public class XFireInvoker implements Invoker {

    /** 日志 */
    private static final Log   LOGGER                         = LogFactory
                                                                  .getLog(XFireInvoker.class);

    /** 性能日志分析阈值 **/
    @Deprecated
    private static final String OLD_PROFILE_THRESHOLD         = "core_inbound_timer_threshold";
    /** 新版本的阈值定义 **/
    private static final String PROFILE_THRESHOLD             = "rpc_profile_threshold_ws";

    /** SOFA SERVICE Object */
    private Object              proxy;
    /** 响应时间阈值，超过这个阈值，会被记录在性能日志中 */
    private int                 threshold                     = 300;

    /**
     *  
     * 构造函数，通过SOFA SERVICE Object初始化
     * @param proxy SOFA SERVICE Object
     * @param appName APP名字
     */
    public XFireInvoker(final Object proxy, final String appName) {
        this.proxy = proxy;
        // The threshold is looked up under both the old and the new key, with an empty default; an
        // empty or null result keeps the default of 300.
        String config_threshold = SofaRuntimeAdapter.getAppProperty(
            appName,
            OLD_PROFILE_THRESHOLD,
            PROFILE_THRESHOLD,
            "");
        if (!Strings.isNullOrEmpty(config_threshold)) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException, so
            // construction fails rather than falling back to 300.
            threshold = Integer.valueOf(config_threshold);
        }
    }

    /**
     * ThreadLocal gives every thread its own deque, used as a stack, so loaders saved by
     * concurrent requests on different threads never mix.
     */
    private final ThreadLocal<BlockingDeque<ClassLoader>> contextClassLoaderStack = new ThreadLocal<BlockingDeque<ClassLoader>>() {
                                                                                      @Override
                                                                                      protected BlockingDeque<ClassLoader> initialValue() {
                                                                                          return new LinkedBlockingDeque<ClassLoader>();
                                                                                      }
                                                                                  };

    /**
     * Saves the current context ClassLoader on the stack and installs the supplied one, if any.
     *
     * @param newContextClassLoader
     */
    protected void pushThreadContextClassLoader(final ClassLoader newContextClassLoader) {
        final Thread currentThread = Thread.currentThread();
        final ClassLoader oldContextClassLoader = currentThread.getContextClassLoader();
        // The old loader is pushed even when the new one is null, so every push leaves exactly one
        // entry for the matching pop to restore.
        contextClassLoaderStack.get().push(oldContextClassLoader);
        if (null != newContextClassLoader) {
            currentThread.setContextClassLoader(newContextClassLoader);
        }
    }

    /**
     * Restores the most recently pushed loader; pop on an empty LinkedBlockingDeque throws
     * NoSuchElementException, so this must only follow a push on the same thread.
     */
    protected void popThreadContextClassLoader() {
        final Thread currentThread = Thread.currentThread();
        final ClassLoader newContextClassLoader = contextClassLoaderStack.get().pop();
        currentThread.setContextClassLoader(newContextClassLoader);
    }

    /*
     * （非 Javadoc）
     * @see org.codehaus.xfire.service.invoker.Invoker#invoke(java.lang.reflect.Method, java.lang.Object[], org.codehaus.xfire.MessageContext)
     */
    public Object invoke(Method method, Object[] params, MessageContext context)
                                                                                throws XFireFault {
        // The elastic check never throws, because it catches its own failures, so one of the two
        // paths below always runs.
        ElasticContext elasticContext = checkElasticProxy(context, method, params);
        if (elasticContext.isIfElasticProxy()) {
            return elasticInvoke(method, params, context, elasticContext);
        } else {
            return invoke0(method, params, context, elasticContext);
        }
    }

    /**
     * Forwards the request through ElasticClient.proxy using the context built by
     * checkElasticProxy; any exception raised inside the try is wrapped as a SENDER XFireFault.
     */
    public Object elasticInvoke(Method method, Object[] params, MessageContext context,
                                ElasticContext elasticContext) throws XFireFault {
        Service service = context.getService();
        // The cast assumes the XFire Service carries a ServiceMetadata under
        // "SOFA_SERVICE_METADATA"; the same lookup is repeated in each entry method.
        ServiceMetadata metadata = (ServiceMetadata) service
            .getProperty("SOFA_SERVICE_METADATA");
        handleTraceContextOnServiceRecv(metadata.getUniqueName(), method.getName(),
            metadata.getAppName(), elasticContext);
        Method m = null;
        // Resetting first clears any Profiler state left on this thread, so the duration checked
        // in finally covers only this request.
        Profiler.reset();
        String appName = metadata.getProperty("app_name");
        ClassLoader newClassLoader = SofaRuntimeAdapter.getAppClassLoader(appName,
            Thread.currentThread().getContextClassLoader());
        String enterMsg = MessageFormat.format("调用SOFA的WS服务：方法为：{0} 参数个数为：{1}",
            method.getName(), params.length);
        Profiler.start(enterMsg);
        Throwable exception = null;
        try {
            // The context loader is switched before method matching, so every pop has its push.
            pushThreadContextClassLoader(newClassLoader);
            m = InvokeUtils.matchMethod(method, this.proxy);
            elasticContext.setRequestType("WS");
            CodeWrapper codeWrapper = new CodeWrapper() {

                @Override
                public void setMethodArguments(Object[] arguments) {
                    // When Ambush hands over replacement arguments, they go into the elastic
                    // context, which is what ElasticClient.proxy forwards.
                    elasticContext.setMethodArgs(arguments);
                }

                @Override
                public Object call() throws Exception {
                    elasticContext.setRequestType("WS");
                    return ElasticClient.proxy(elasticContext);
                }
            };
            // The wrapper's result, the elastic proxy's reply, is returned directly as the
            // web-service response.
            return AmbushRPCUtil.dataCollectAndInvoke(codeWrapper, m, params, "SYNC", true,
                metadata.getUniqueId());
        } catch (Exception e) {
            exception = e;
            throw new XFireFault("Elastic proxy ws request method'"
                                 + ServiceUtils.getMethodName(method) + "': " + e.getMessage(), e,
                XFireFault.SENDER);
        } finally {
            Profiler.release();
            // Only requests slower than the configured threshold get their profile dump written to
            // the RPC tracer.
            if (Profiler.getDuration() > threshold) {
                TracerFactory.getRpcTracer().profile("WS",
                    "\n" + Profiler.dump("[服务请求处理时间] ", "\t"));
            }
            Profiler.reset();
            // Restores the loader saved by the push at the start of the try, whether the call
            // succeeded or failed.
            popThreadContextClassLoader();
            if (null != exception) {
                RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                    .getLogContext();
                TracerFactory.getRpcTracer().reportServerError(params, exception,
                    RpcErrorType.UNKNOWN_ERROR,
                    rpcLogContext == null ? "" : rpcLogContext.getCurrentApp());
            }
            // "00" marks success and "02" marks any exception caught above, closing the span
            // opened by the receive handler.
            String resultCode = (exception == null) ? "00" : "02";
            handleTraceContextOnServiceReturn(resultCode);
        }
    }

    /**
     * Calls the matched method on the proxy by reflection and maps failures to XFire faults.
     */
    public Object invoke0(Method method, Object[] params, MessageContext context,
                          ElasticContext elasticContext) throws XFireFault {
        Service service = context.getService();
        ServiceMetadata metadata = (ServiceMetadata) service
            .getProperty("SOFA_SERVICE_METADATA");
        handleTraceContextOnServiceRecv(metadata.getUniqueName(), method.getName(),
            metadata.getAppName(), elasticContext);
        Method m = null;
        Profiler.reset();
        String appName = metadata.getProperty("app_name");
        ClassLoader newClassLoader = SofaRuntimeAdapter.getAppClassLoader(appName,
            Thread.currentThread().getContextClassLoader());
        String enterMsg = MessageFormat.format("调用SOFA的WS服务：方法为：{0} 参数个数为：{1}",
            method.getName(), params.length);
        Profiler.start(enterMsg);
        Throwable exception = null;
        try {
            pushThreadContextClassLoader(newClassLoader);
            m = InvokeUtils.matchMethod(method, this.proxy);
            // A final copy is needed because the anonymous wrapper below captures the method.
            final Method finalM = m;
            CodeWrapper codeWrapper = new SimpleCodeWrapper(params) {
                @Override
                public Object call() throws Exception {
                    // Invokes with the wrapper's args, seeded from params, so any arguments
                    // substituted through the wrapper are the ones actually passed.
                    return finalM.invoke(XFireInvoker.this.proxy, args);
                }
            };
            return AmbushRPCUtil.dataCollectAndInvoke(codeWrapper, m, params, "SYNC", true,
                metadata.getUniqueId());
        } catch (IllegalArgumentException e) {
            exception = e;
            throw new XFireFault("Illegal argument invoking '" + ServiceUtils.getMethodName(method)
                                 + "': " + e.getMessage(), e, XFireFault.SENDER);
        } catch (InvocationTargetException e) {
            // The target exception, not the reflection wrapper, is what gets recorded and
            // reported.
            Throwable t = e.getTargetException();
            exception = t;
            if (t instanceof XFireFault) {
                throw (XFireFault) t;
            } else if (t instanceof Exception) {
                // m is non-null here because only finalM.invoke can raise
                // InvocationTargetException, and that runs after m is assigned.
                Class[] exceptions = m.getExceptionTypes();
                for (int i = 0; i < exceptions.length; i++) {
                    // A declared checked exception becomes a RECEIVER fault; for example, a method
                    // declaring throws IOException that throws FileNotFoundException matches
                    // IOException.
                    if (exceptions[i].isAssignableFrom(t.getClass())) {
                        throw new XFireFault(t, XFireFault.RECEIVER);
                    }
                }
                // An exception that matches no declared type is treated as the caller's fault
                // (SENDER).
                throw new XFireFault(t, XFireFault.SENDER);
            } else {
                // Non-Exception throwables, such as Errors, are wrapped in XFireRuntimeException
                // rather than sent back as faults.
                throw new XFireRuntimeException("Error invoking '"
                                                + ServiceUtils.getMethodName(method) + '\'', e);
            }
        } catch (IllegalAccessException e) {
            exception = e;
            throw new XFireFault("Couldn't access service object to invoke '"
                                 + ServiceUtils.getMethodName(method) + "': " + e.getMessage(), e,
                XFireFault.RECEIVER);
        } catch (Exception e) {
            // Runtime exceptions are rethrown unchanged; a checked exception reaching here is only
            // recorded, and the method then returns null.
            exception = e;
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        } finally {
            Profiler.release();
            if (Profiler.getDuration() > threshold) {
                TracerFactory.getRpcTracer().profile("WS",
                    "\n" + Profiler.dump("[服务请求处理时间] ", "\t"));
            }
            Profiler.reset();
            popThreadContextClassLoader();
            if (null != exception) {
                RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                    .getLogContext();
                TracerFactory.getRpcTracer().reportServerError(params, exception,
                    RpcErrorType.UNKNOWN_ERROR,
                    rpcLogContext == null ? "" : rpcLogContext.getCurrentApp());
            }
            String resultCode = (exception == null) ? "00" : "02";
            handleTraceContextOnServiceReturn(resultCode);
        }
        // Reached only when the generic catch swallowed a checked exception; after a successful
        // call the try has already returned.
        return null;
    }

    private void handleTraceContextOnServiceRecv(final String serviceName,
                                                 final String methodName, final String currentApp,
                                                 ElasticContext elasticContext) {
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        // serverRecv opens the server-side span; the context fields are filled only when the
        // tracer hands back a log context.
        RpcLogContext rpcCtx = rpcTracer.serverRecv(serviceName, methodName);
        if (null != rpcCtx) {
            rpcCtx.setCurrentApp(currentApp);
            rpcCtx.setProtocol("WS");
            rpcCtx.setInvokeType(XFireInvokeService.XFIRE_INVOKE_SYNC);
            if (null != elasticContext) {
                // The elastic flag is recorded as "T" or "F", plus the LDC info string when
                // present.
                rpcCtx.setBeElastic(elasticContext.isIfElasticProxy() ? "T" : "F");
                if (null != elasticContext.getLdcInfo()) {
                    rpcCtx.setBeElasticServiceName(elasticContext.getLdcInfo().toString());
                }
            }
        }
    }

    /**
     * Closes the span opened by serverRecv; it is called from finally, so it runs once for each
     * receive.
     */
    private void handleTraceContextOnServiceReturn(String resultCode) {
        TracerFactory.getRpcTracer().serverReturn(resultCode);
    }

    /**
     * 服务端验证是否开启弹性转发功能
     */
    private ElasticContext checkElasticProxy(MessageContext context, Method method, Object[] params) {
        Service service = context.getService();
        ServiceMetadata metadata = (ServiceMetadata) service
            .getProperty("SOFA_SERVICE_METADATA");
        // The context is created before the try so that it is still returned when any later step
        // throws, holding whatever fields were set before the failure.
        ElasticContext elasticContext = new ElasticContext();
        try {
            getElasticFlag(elasticContext, context);
            elasticContext.setElasticService(false);
            elasticContext.setTargetServiceUniqueName(metadata.getUniqueName());
            elasticContext.setAppName(metadata.getAppName());
            elasticContext.setMethod(method);
            elasticContext.setMethodArgs(params);
            // Uses Class.getName, e.g. (String, int[]) gives ["java.lang.String", "[I"].
            String[] sig = createParamSignature(method.getParameterTypes());
            elasticContext.setMethodArgSigs(sig);
            elasticContext.setInterfaceName(metadata.getInterfaceName());
            // The zone route map, unique id and "http.timeout" value are added only when the
            // metadata is a SofaServiceMetadata.
            if (metadata instanceof SofaServiceMetadata) {
                elasticContext.put("ZoneRouteMap",
                    ((SofaServiceMetadata) metadata).getZoneRouteMap());
                elasticContext.put("Uniqueid", ((SofaServiceMetadata) metadata).getUniqueId());
                elasticContext.put("_TIMEOUT", metadata.getProperty("http.timeout"));
            }
            // The checker is the last step before invoke reads isIfElasticProxy to choose the
            // path.
            ElasticChecker.checkRPCServerProxy(elasticContext);
            return elasticContext;
        } catch (Exception e) {
            LOGGER.e("服务端验证是否开启弹性转发出现异常.按照默认不转发处理！", e);
        }
        return elasticContext;
    }

    private String[] createParamSignature(Class<?>[] args) {
        // Null or empty parameter types yield an empty array, never null.
        if ((args == null) || (args.length == 0)) {
            return new String[0];
        }
        String[] paramSig = new String[args.length];
        for (int x = 0; x < args.length; x++) {
            paramSig[x] = args[x].getName();
        }
        return paramSig;
    }

    private void getElasticFlag(ElasticContext elasticContext, MessageContext context) {
        InMessage inMsg = context.getInMessage();
        // getOrCreateHeader also creates the SOAP header element when the message has none.
        Element root = inMsg.getOrCreateHeader();
        if (TraceContextHeaderUtils.hasRpcContextHeader(root)) {
            Map<String, String> header = TraceContextHeaderUtils.createRpcContextHeader(root);
            String elastic = header.get("Elastic");
            // A missing or empty "Elastic" entry leaves the elastic key unset on the context.
            if (StringUtils.hasLength(elastic)) {
                elasticContext.setElasticKey(elastic);
            }
        }
    }

}
