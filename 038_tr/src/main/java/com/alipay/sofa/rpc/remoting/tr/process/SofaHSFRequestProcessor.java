/*
 * Serves incoming TR-protocol HSF requests on the provider side. handleRequest first checks
 * whether the target is an elastic service or should be proxied, then routes the request to one of
 * four paths: a local reflective call, an elastic proxy call, a direct elastic RPC call, or the
 * asynchronous elastic handler. Each path first sets up the uniform and trace contexts through
 * handleContextOnServiceRecv and runs the call under the app's context class loader. A finally
 * block then restores the loader, records profiling, and closes the server span with a result code
 * before metrics are collected. Service metadata, worker objects and method tables come from the
 * injected DataStoreService, keyed by service unique name and by method name plus argument
 * signatures. Business exceptions travel back as the app response with their cause chain cut;
 * other failures become an error message.
 */
package com.alipay.sofa.rpc.remoting.tr.process;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.ambush.api.AmbushRPCUtil;
import com.alipay.ambush.chain.api.CodeWrapper;
import com.alipay.ambush.chain.impl.SimpleCodeWrapper;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.common.tracer.util.RpcErrorType;
import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.InvokeContext;
import com.alipay.sofa.rpc.api.context.RpcContextManager;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.transmit.ProxyResult;
import com.alipay.sofa.rpc.core.transmit.RPCTransmitManager;
import com.alipay.sofa.rpc.core.util.MetricsUtil;
import com.alipay.sofa.rpc.core.util.ServiceMetadataUtil;
import com.alipay.sofa.rpc.elastic.ElasticRequest;
import com.alipay.sofa.rpc.elastic.ElasticServerHandler;
import com.alipay.sofa.rpc.elastic.api.ElasticChecker;
import com.alipay.sofa.rpc.elastic.api.ElasticClient;
import com.alipay.sofa.rpc.elastic.api.ElasticContext;
import com.alipay.sofa.rpc.elastic.api.ElasticServiceType;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.spi.RpcUrlUtil;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.service.ctx.Caller;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.CtxUtils;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.impl.RequestControlImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 处理 TR 协议的 HSF 请求，调用本地服务或弹性代理并返回响应。
 */
public class SofaHSFRequestProcessor {
    private static final Log LOGGER                               = LogFactory
                                                                      .getLog(SofaHSFRequestProcessor.class);
    /**
     * Source of every lookup map. Metadata is stored under "_metadatas", service objects under
     * "_works" and method tables under "_workermethods", all under
     * NIOProviderServer.COMPONENT_NAME. It is also handed to the load-test helper during the proxy
     * check.
     */
    @Inject
    private DataStoreService dataStoreService;

    /**
     * Default profiling threshold, compared with Profiler.getDuration(). A non-empty app property
     * replaces it for a single call only.
     */
    private int              threshold                            = 300;
    /**
     * Timeout passed to RequestControlImpl for proxied calls. When the app property is set, the
     * parsed value is written back into this field, so it stays in effect for later requests that
     * leave the property empty.
     */
    private long             proxyTimeout                         = 10000;

    /**
     * This deprecated key and TRANSMIT_TIMEOUT_TR are always passed together to
     * SofaRuntimeAdapter.getAppProperty as the old and new names of the proxy timeout.
     */
    @Deprecated
    private static final String PROXY_TIMEOUT_TR                       = "core_proxy_url_timeout_tr";
    private static final String TRANSMIT_TIMEOUT_TR                    = "rpc_transmit_url_timeout_tr";
    /**
     * The old and new names of the profiling threshold, always read together in the finally blocks
     * of the synchronous paths.
     */
    @Deprecated
    private static final String OLD_PROFILE_THRESHOLD                  = "core_inbound_timer_threshold_tr";
    private static final String PROFILE_THRESHOLD                      = "rpc_profile_threshold_tr";

    // ws的元数据
    public static final String  COMPONENT_NAME_WS          = "com.alipay.sofa.rpc.remoting.ws.impl.XFireJettyProviderServer";
    /**
     * Store keys for the WS component's worker objects, method tables and metadata. They are read
     * only by elasticRpcHandleRequest0, and only when the ElasticRequest carries a request type.
     */
    public static final String  WORKS_STORE_KEY_WS         = "_worksWS";
    public static final String  WORKERMETHODS_STORE_KEY_WS = "_workermethodsWS";
    public static final String  METADATAS_STORE_KEY_WS     = "_metadatasWS";

    // 反射拿到的cause字段可以用来截取异常，把根异常堆栈截取打印
    private static final Field causeField;
    // 获取cause字段
    static {
        // Resolved once at class load. If the field cannot be found or made accessible, the
        // IllegalArgumentException fails class initialisation and the processor cannot be used at
        // all.
        try {
            causeField = Throwable.class.getDeclaredField("cause");
            causeField.setAccessible(true);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds a response with only an error message and closes the server span as "02". The log is
     * written under the given app name, which may be null.
     */
    private HSFResponse cannotFoundService(String appName, String serviceName) {
        // No app response is set, so the result code cannot be derived from it and is fixed at
        // "02" below.
        HSFResponse response = new HSFResponse();
        String errorMsg = LogCodes.getLog("02411", new Object[] { serviceName });
        response.setErrorMsg(errorMsg);
        LOGGER.e(appName, "02411", new Object[] { serviceName });
        // The log context is taken before serverReturn closes the span; every return path in this
        // class keeps this order before collecting metrics.
        RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        handleTraceContextOnServiceReturn("02");
        MetricsUtil.collectMetricsOnServiceReturn(logContext);
        return response;
    }

    /**
     * Entry point for one request. It decides the elastic type from service name and method, runs
     * the proxy check, then dispatches. The response is sent here, except on the NULL path when an
     * async-chain flag is set and on successful MESSAGE/ANTQ hand-offs, where another party
     * replies.
     */
    public void handleRequest(BizContext bizContext, AsyncContext asyncContext, SofaHSFRequest request) {

        // Caller address; later stored as the span's caller URL and pushed into the service object
        // by consumer-IP injection.
        String callerUrl = bizContext.getRemoteHost();

        // NULL means an ordinary service; any other type selects one of the elastic branches in
        // the switch below.
        ElasticServiceType type = ElasticChecker.checkElasticService(request.getTargetServiceUniqueName(), request.getMethodName());
        boolean isElasticService = !ElasticServiceType.NULL.equals(type);

        // Used only for logging a proxy-check failure; it is null when the service has no
        // metadata.
        String appName = getAppNameByRequest(request);

        ElasticContext elasticContext;
        // checkRPCServerProxy throws when metadata or the method is missing. Unknown services and
        // methods therefore end here with the generic "unknown exception" message, not with the
        // not-found response built in handleRequest0.
        try {
            elasticContext = checkRPCServerProxy(request, isElasticService);
        } catch (Throwable e) {
            LOGGER.e(appName, e, AlipayLogCodes.ERROR_ELASTIC_SERVERPROXYCHECK_ERROR);
            RpcErrorType rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            HSFResponse hsfResponse = new HSFResponse();
            hsfResponse.setErrorMsg("服务端处理出现未知异常.请查看服务端相关日志确认！cause by::" + e.getMessage());
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            // The log context can be null here, because handleContextOnServiceRecv has not yet run
            // for this request.
            if (rpcLogContext != null) {
                TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), e,
                        rpcErrorType,
                        rpcLogContext.getCurrentApp());
            }
            asyncContext.sendResponse(hsfResponse);
            return;
        }

        // When the proxy check decides the request must be proxied, elasticServiceHandleRequest
        // handles it whatever its elastic type.
        if (!elasticContext.isIfElasticProxy()) {
            switch (type) {
                case NULL:
                    // Ordinary local call. The response is held back when the invocation switched
                    // itself into an async chain, which then answers on its own.
                    Object response = handleRequest0(request, callerUrl, bizContext.getInvokeContext());
                    sendResponseIfNotAsyncChain(asyncContext, response);
                    break;
                case RPC:
                    // RPC type: the real target, method and arguments are unpacked from an
                    // ElasticRequest inside the argument array.
                    asyncContext.sendResponse(elasticRpcHandleRequest0(request, callerUrl, elasticContext,
                        bizContext.getInvokeContext()));
                    break;
                case MESSAGE:
                    // On success ElasticServerHandler owns the reply; processElasticHandle answers
                    // only when the hand-off itself fails.
                    processElasticHandle(request, asyncContext, callerUrl, elasticContext, bizContext.getInvokeContext(), type);
                    break;
                case ANTQ:
                    processElasticHandle(request, asyncContext, callerUrl, elasticContext, bizContext.getInvokeContext(), type);
                    break;
                // Any other type gets no response from this method.
                default:
                    break;
            }
        } else {
            asyncContext.sendResponse(elasticServiceHandleRequest(request, callerUrl, elasticContext,
                bizContext.getInvokeContext()));
        }
    }

    /**
     * Returns null rather than throwing for an unknown service, since the value only feeds log
     * calls.
     */
    private String getAppNameByRequest(SofaHSFRequest request) {
        String serviceName = request.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        return metadata == null ? null : metadata.getAppName();
    }

    private void sendResponseIfNotAsyncChain(AsyncContext asyncContext, Object response) {

        // 取出并清除异步链标记，只有不是异步链时才在此发送响应
        RpcInvokeContext context = RpcInvokeContext.getContext();
        // A missing flag and Boolean.FALSE are treated alike, so an ordinary call always gets its
        // response sent here.
        Boolean isAsyncChain = (Boolean) context.remove("rpc_async_chain");
        if (isAsyncChain == null || !isAsyncChain) {
            asyncContext.sendResponse(response);
        }
    }

    /**
     * 执行请求
     *
     * @param hsfRequest
     * @return 结果
     */
    public HSFResponse handleRequest0(HSFRequest hsfRequest, String remoteHost,
                                     InvokeContext invokeContext) {
        // Context setup runs before any lookup, so the not-found returns below still find the
        // uniform and trace contexts in place. With elasticContext null, the span is marked "F".
        this.handleContextOnServiceRecv(hsfRequest, remoteHost, null, invokeContext);

        String serviceName = hsfRequest.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        // Through handleRequest, missing metadata has already failed in checkRPCServerProxy; this
        // check matters when handleRequest0 is called on its own.
        if (metadata == null) {
            return cannotFoundService(null, serviceName);
        }
        // The service object is looked up separately from its metadata; a missing worker map and a
        // missing entry both give null and a not-found response.
        Object servicePOJO = getWorker(serviceName);
        if (null == servicePOJO) {
            return cannotFoundService(metadata.getAppName(), serviceName);
        }
        String appName = metadata.getAppName();
        String methodName = hsfRequest.getMethodName();
        Object[] methodArg = hsfRequest.getMethodArgs();
        HSFResponse hsfResponse = new HSFResponse();
        // Requires a non-null argument array; an empty one logs a count of 0.
        String enterMsg = LogCodes.getLiteLog("00302", new Object[] { methodName,
                methodArg.length });
        // Reset discards any earlier profiler state before timing starts. The entry message
        // becomes the root of the dump printed for slow calls.
        Profiler.reset();
        Profiler.start(enterMsg);
        // Wall-clock start for the duration shown in the slow-call log; the threshold check itself
        // compares Profiler.getDuration().
        long beginTime = System.currentTimeMillis();
        // Declared outside the try so the finally block can pass it to data collection; it stays
        // null when the method lookup throws.
        Method appServiceMethod = null;

        // 保存原 ClassLoader，在 finally 中恢复
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // The call runs under the app's class loader, with the current loader passed as the
            // second argument. The original loader saved above is put back in finally.
            ClassLoader classLoader = SofaRuntimeAdapter.getAppClassLoader(appName, Thread
                    .currentThread().getContextClassLoader());
            Thread.currentThread().setContextClassLoader(classLoader);

            String[] sig = hsfRequest.getMethodArgSigs();
            // A missing method throws RuntimeException, which the catch below reports as an
            // unknown error with the request's arguments.
            appServiceMethod = getAppMethod(serviceName, methodName, sig);

            // Optional one-String setter named by the METHOD_TO_INJECT_CONSUMERIP_PROP_KEY
            // property. When present, the caller host is set on the service object before every
            // invocation, and a failing setter is only logged.
            Method m2InjectCosumerIp = getMethodToInjectCosumerIp(metadata, serviceName);
            InjectCosumerIp(appName, m2InjectCosumerIp, servicePOJO, remoteHost);
            // Paired with the processDataCollect call in finally. Here the result is null and the
            // fifth argument true; the later call passes the response and false.
            AmbushRPCUtil.processDataCollect(appServiceMethod, methodArg, "SYNC", null, true, true);
            // Decides per app whether this request is forwarded to another address instead of
            // being invoked locally.
            final ProxyResult proxyResult = RPCTransmitManager.judgeRequestProxyResult(appName);

            final Method finalAppServiceMethod = appServiceMethod;
            // call() uses the wrapper's args array, seeded from methodArg, for both the proxied
            // and the local call, rather than methodArg itself.
            CodeWrapper codeWrapper = new SimpleCodeWrapper(methodArg) {
                @Override
                public Object call() throws Exception {
                    if (proxyResult.isProxy()) {
                        try {
                            String proxy_timeout;
                            // Read on each proxied call. A value that is not a number is logged
                            // under code 02309 together with the current timeout, which then stays
                            // in use.
                            proxy_timeout = SofaRuntimeAdapter.getAppProperty(appName,
                                    PROXY_TIMEOUT_TR, TRANSMIT_TIMEOUT_TR, "");
                            if (!Strings.isNullOrEmpty(proxy_timeout)) {
                                proxyTimeout = Long.valueOf(proxy_timeout);
                            }
                        } catch (Exception e) {
                            LOGGER.e(metadata.getAppName(), e, "02309",
                                    new Object[] { proxyTimeout });
                        }
                        // proxyRequest falls back to the local method when it cannot build a
                        // target URL.
                        return proxyRequest(proxyResult.getProxyAddress(), hsfRequest, finalAppServiceMethod,
                                metadata, servicePOJO, args, proxyTimeout);
                    } else {
                        // Method.invoke wraps an exception thrown by the service in
                        // InvocationTargetException; the catch below treats exactly that type as a
                        // business exception.
                        return finalAppServiceMethod.invoke(servicePOJO, args);
                    }
                }
            };
            Object appResp = AmbushRPCUtil.invokeServer(codeWrapper, finalAppServiceMethod, methodArg,
                    "SYNC", metadata.getUniqueId());
            hsfResponse.setAppResponse(appResp);
        } catch (Throwable t) {
            boolean isBizException = false;
            String errorType;
            RpcErrorType rpcErrorType;
            // Business exception: the unwrapped cause, with its chain cut, becomes the app
            // response. No error message is set, so the finally block can classify the result as
            // "01".
            if (t instanceof InvocationTargetException) {
                isBizException = true;
                errorType = "业务异常";
                rpcErrorType = RpcErrorType.BIZ_ERROR;
                Throwable bizException = t.getCause();
                cutCause(appName, bizException);
                hsfResponse.setAppResponse(bizException);
            } else {
                errorType = "未知异常：" + t.getMessage();
                rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            }
            // Arguments are joined with commas for the error text: [1, "a", null] gives
            // "1,a,null", and a null or empty array gives "".
            StringBuilder methodArgsBuilder = new StringBuilder();
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }

            if (!isBizException) {
                hsfResponse.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName,
                        methodName, errorType, remoteHost, methodArgsBuilder.toString() }));
            }
            // Reported under the current app stored in the log context that
            // handleContextOnServiceRecv prepared.
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            TracerFactory.getRpcTracer().reportServerError(methodArg, t, rpcErrorType,
                    rpcLogContext.getCurrentApp());
        } finally {
            // Restoring first means the profiling, tracing and metrics below, and whatever the
            // thread runs next, use the original loader even when the call failed.
            Thread.currentThread().setContextClassLoader(cl);

            long duration = System.currentTimeMillis() - beginTime;

            //检测方法耗时
            Profiler.release();
            String configThreshold = SofaRuntimeAdapter.getAppProperty(appName,
                    OLD_PROFILE_THRESHOLD, PROFILE_THRESHOLD, "");
            int profileThreshold = threshold;
            if (!Strings.isNullOrEmpty(configThreshold)) {
                profileThreshold = Integer.valueOf(configThreshold);
            }
            // The threshold is re-read from the app properties after every call, using the old and
            // the new key, and holds for this call only. An empty value keeps the default of 300.
            // A profile dump is only written when the measured duration exceeds it.
            if (Profiler.getDuration() > profileThreshold) {
                // The dump is taken before the reset below, so it holds only this request's
                // profiler entries.
                TracerFactory.getRpcTracer().profile(
                        "TR",
                        LogCodes.getLiteLog("00303", new Object[] { serviceName, methodName,
                                duration, remoteHost, Profiler.dump() }));
            }
            // Cleared after dumping so no entries survive into the next request.
            Profiler.reset();

            // "02" when the response carries an error message, "01" when a business exception is
            // the app response, and "00" for a normal result.
            String resultCode;
            if (hsfResponse.isError()) {
                resultCode = "02";
            } else if (hsfResponse.getAppResponse() instanceof Throwable) {
                resultCode = "01";
            } else {
                resultCode = "00";
            }
            AmbushRPCUtil.processDataCollect(appServiceMethod, methodArg, "SYNC",
                    hsfResponse.getAppResponse(), false, true);
            // Captured before serverReturn, as on every return path, so metrics receive the
            // context of the span being closed.
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);
        }

        // Failures of the service call come back inside the response, as an error message or an
        // exception object, rather than being thrown from here.
        return hsfResponse;
    }

    /**
     * Proxy path chosen by checkRPCServerProxy. Service, method and arguments come from the
     * ElasticContext rather than the request, and ElasticClient.proxy performs the call.
     * Profiling, class-loader swap and result codes are handled as in handleRequest0.
     */
    public HSFResponse elasticServiceHandleRequest(HSFRequest hsfRequest, String remoteHost,
                                                   ElasticContext elasticContext, InvokeContext invokeContext) {
        // The cast holds when called from handleRequest, whose request is always a SofaHSFRequest.
        this.handleContextOnServiceRecv((SofaHSFRequest) hsfRequest, remoteHost, elasticContext, invokeContext);

        String serviceName = elasticContext.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        if (metadata == null) {
            return cannotFoundService(null, serviceName);
        }
        Object servicePOJO = getWorker(serviceName);
        if (null == servicePOJO) {
            return cannotFoundService(metadata.getAppName(), serviceName);
        }
        // App name as copied from the metadata by checkRPCServerProxy.
        String appName = elasticContext.getAppName();
        String methodName = elasticContext.getMethod().getName();
        Object[] methodArg = elasticContext.getMethodArgs();
        HSFResponse hsfResponse = new HSFResponse();
        String enterMsg = LogCodes.getLiteLog("00302", new Object[] { methodName,
                methodArg.length });
        Profiler.reset();
        Profiler.start(enterMsg);
        long beginTime = System.currentTimeMillis();

        // 保存原 ClassLoader，在 finally 中恢复
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader classLoader = SofaRuntimeAdapter.getAppClassLoader(appName, Thread
                    .currentThread().getContextClassLoader());
            Thread.currentThread().setContextClassLoader(classLoader);

            AmbushRPCUtil.processDataCollect(elasticContext.getMethod(), methodArg, "SYNC", null, true, true);

            // setMethodArguments writes replaced arguments back into the ElasticContext, because
            // ElasticClient.proxy reads them from the context and not from a captured array.
            CodeWrapper codeWrapper = new CodeWrapper() {
                @Override
                public Object call() throws Exception {
                    return ElasticClient.proxy(appName, elasticContext);
                }

                @Override
                public void setMethodArguments(Object[] arguments) {
                    elasticContext.setMethodArgs(arguments);
                }
            };
            Object ret = AmbushRPCUtil.invokeServer(codeWrapper, elasticContext.getMethod(), methodArg, "SYNC", metadata.getUniqueId());
            hsfResponse.setAppResponse(ret);
        } catch (Throwable t) {
            boolean isBizException = false;
            String errorType;
            RpcErrorType rpcErrorType;
            // Classified the same way as the local path: the cause of an InvocationTargetException
            // is cut and returned as the business result.
            if (t instanceof InvocationTargetException) {
                isBizException = true;
                errorType = "业务异常";
                rpcErrorType = RpcErrorType.BIZ_ERROR;
                Throwable bizException = t.getCause();
                cutCause(appName, bizException);
                hsfResponse.setAppResponse(bizException);
            } else {
                errorType = "未知异常：" + t.getMessage();
                rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            }
            StringBuilder methodArgsBuilder = new StringBuilder();
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }

            if (!isBizException) {
                hsfResponse.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName,
                        methodName, errorType, remoteHost, methodArgsBuilder.toString() }));
            }
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            TracerFactory.getRpcTracer().reportServerError(methodArg, t, rpcErrorType,
                    rpcLogContext.getCurrentApp());
        } finally {
            Thread.currentThread().setContextClassLoader(cl);

            long duration = System.currentTimeMillis() - beginTime;

            //检测方法耗时
            Profiler.release();
            String configThreshold = SofaRuntimeAdapter.getAppProperty(appName,
                    OLD_PROFILE_THRESHOLD, PROFILE_THRESHOLD, "");
            int profileThreshold = threshold;
            if (!Strings.isNullOrEmpty(configThreshold)) {
                profileThreshold = Integer.valueOf(configThreshold);
            }
            // Same per-call threshold rule as in handleRequest0.
            if (Profiler.getDuration() > profileThreshold) {
                TracerFactory.getRpcTracer().profile(
                        "TR",
                        LogCodes.getLiteLog("00303", new Object[] { serviceName, methodName,
                                duration, remoteHost, Profiler.dump() }));
            }
            Profiler.reset();

            String resultCode;
            if (hsfResponse.isError()) {
                resultCode = "02";
            } else if (hsfResponse.getAppResponse() instanceof Throwable) {
                resultCode = "01";
            } else {
                resultCode = "00";
            }
            AmbushRPCUtil.processDataCollect(elasticContext.getMethod(), methodArg, "SYNC", hsfResponse.getAppResponse(), false, true);
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);
        }

        return hsfResponse;
    }

    /**
     * Elastic RPC path. The outer request only wraps an ElasticRequest, whose service name,
     * method, signatures and arguments drive a reflective call made directly, without the
     * invokeServer wrapper.
     */
    public HSFResponse elasticRpcHandleRequest0(HSFRequest hsfRequest, String remoteHost,
                                                ElasticContext elasticContext, InvokeContext invokeContext) {
        this.handleContextOnServiceRecv((SofaHSFRequest) hsfRequest, remoteHost, elasticContext, invokeContext);
        // Extracted from the outer argument array. A null result is answered with a generic error
        // and result code "02", without any lookup.
        ElasticRequest elasticRequest = ElasticRequest.getElasticRequest(hsfRequest.getMethodArgs());
        if (elasticRequest == null) {
            LOGGER.e(elasticContext.getAppName(), AlipayLogCodes.ERROR_ELASTIC_REQUEST_NULL);
            HSFResponse errorResponse = new HSFResponse();
            errorResponse.setErrorMsg("服务端处理出现未知异常.请查看服务端相关日志确认！");
            RpcLogContext nullReqLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            handleTraceContextOnServiceReturn("02");
            MetricsUtil.collectMetricsOnServiceReturn(nullReqLogContext);
            return errorResponse;
        }

        // A non-empty request type selects the WS stores for metadata, worker and method table; a
        // null or empty type uses the default component.
        boolean isWs = !Strings.isNullOrEmpty(elasticRequest.getRequestType());

        String serviceName = elasticRequest.getTargetServiceUniqueName();
        // Metadata comes from the inner service name here, while the trace context set up above
        // used the outer request's service name.
        ServiceMetadata metadata = isWs ? getServiceMetadataWS(serviceName)
                : getServiceMetadata(serviceName);
        if (metadata == null) {
            return cannotFoundService(null, serviceName);
        }
        Object servicePOJO = isWs ? getWorkerWS(serviceName) : getWorker(serviceName);
        if (null == servicePOJO) {
            return cannotFoundService(metadata.getAppName(), serviceName);
        }
        String appName = metadata.getAppName();
        String methodName = elasticRequest.getMethodName();
        Object[] methodArg = elasticRequest.getMethodArgs();
        String[] sig = elasticRequest.getMethodArgSigs();
        HSFResponse hsfResponse = new HSFResponse();
        String enterMsg = LogCodes.getLiteLog("00302", new Object[] { methodName,
                methodArg.length });
        Profiler.reset();
        Profiler.start(enterMsg);
        long beginTime = System.currentTimeMillis();
        Method appServiceMethod = null;

        // 保存原 ClassLoader，在 finally 中恢复
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader classLoader = SofaRuntimeAdapter.getAppClassLoader(appName, Thread
                    .currentThread().getContextClassLoader());
            Thread.currentThread().setContextClassLoader(classLoader);
            appServiceMethod = isWs ? getAppMethodWS(serviceName, methodName, sig)
                    : getAppMethod(serviceName, methodName, sig);
            // Direct reflective call; an exception thrown by the service arrives as
            // InvocationTargetException and is handled by the business-exception branch.
            Object appResp = appServiceMethod.invoke(servicePOJO, methodArg);
            hsfResponse.setAppResponse(appResp);
        } catch (Throwable t) {
            boolean isBizException = false;
            String errorType;
            RpcErrorType rpcErrorType;
            if (t instanceof InvocationTargetException) {
                isBizException = true;
                errorType = "业务异常";
                rpcErrorType = RpcErrorType.BIZ_ERROR;
                Throwable bizException = t.getCause();
                cutCause(appName, bizException);
                hsfResponse.setAppResponse(bizException);
            } else {
                errorType = "未知异常：" + t.getMessage();
                rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            }
            StringBuilder methodArgsBuilder = new StringBuilder();
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }
            if (!isBizException) {
                hsfResponse.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName,
                        methodName, errorType, remoteHost, methodArgsBuilder.toString() }));
            }
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            TracerFactory.getRpcTracer().reportServerError(methodArg, t, rpcErrorType,
                    rpcLogContext.getCurrentApp());
        } finally {
            Thread.currentThread().setContextClassLoader(cl);

            long duration = System.currentTimeMillis() - beginTime;

            //检测方法耗时
            Profiler.release();
            String configThreshold = SofaRuntimeAdapter.getAppProperty(appName,
                    OLD_PROFILE_THRESHOLD, PROFILE_THRESHOLD, "");
            int profileThreshold = threshold;
            if (!Strings.isNullOrEmpty(configThreshold)) {
                profileThreshold = Integer.valueOf(configThreshold);
            }
            // Same per-call threshold rule as in handleRequest0.
            if (Profiler.getDuration() > profileThreshold) {
                TracerFactory.getRpcTracer().profile(
                        "TR",
                        LogCodes.getLiteLog("00303", new Object[] { serviceName, methodName,
                                duration, remoteHost, Profiler.dump() }));
            }
            Profiler.reset();

            String resultCode;
            if (hsfResponse.isError()) {
                resultCode = "02";
            } else if (hsfResponse.getAppResponse() instanceof Throwable) {
                resultCode = "01";
            } else {
                resultCode = "00";
            }
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);
        }

        return hsfResponse;
    }

    /**
     * Handles MESSAGE and ANTQ elastic types by passing the arguments and the AsyncContext to
     * ElasticServerHandler, which replies later. This method replies itself only when the hand-off
     * throws.
     */
    public void processElasticHandle(HSFRequest request,
                                     AsyncContext asyncContext,
                                     String callerUrl,
                                     ElasticContext elasticContext, InvokeContext invokeContext,
                                     ElasticServiceType type) {

        this.handleContextOnServiceRecv(request, callerUrl, elasticContext, invokeContext);

        Object[] methodArg = elasticContext.getMethodArgs();
        String appName = elasticContext.getAppName();
        String serviceName = elasticContext.getTargetServiceUniqueName();
        String methodName = elasticContext.getMethod().getName();

        HSFResponse response = new HSFResponse();

        // The saved loader is also passed to getAppClassLoader as the second argument.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(SofaRuntimeAdapter.getAppClassLoader(appName, cl));
            ElasticServerHandler.getInstance().handle(appName, methodArg, asyncContext, type);
        } catch (Throwable t) {
            RpcErrorType rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            // Error text includes the type's method name, e.g. a method name "send" and message
            // "boom" give "To send error!boom".
            String errorType = "To " + type.getMethodName() + " error!" + t.getMessage();
            StringBuilder methodArgsBuilder = new StringBuilder();
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }

            response.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName,
                    methodName, errorType, callerUrl, methodArgsBuilder.toString() }));
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), t, rpcErrorType,
                    rpcLogContext.getCurrentApp());
            // The return still runs the finally block, which closes the span with "02" and sends
            // the error response.
            return;
        } finally {
            Thread.currentThread().setContextClassLoader(cl);

            // Only two codes are possible here, because this path never stores an app response
            // that could be classified as a business exception.
            String resultCode = response.isError() ? "02" : "00";
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);

            // 如果是本地失败，直接返回；如果是成功，放到 elastic 线程处理，本处不返回
            if (response.isError()) {
                asyncContext.sendResponse(response);
            }
        }
    }

    /**
     * Forwards the request to proxyAddress on the service's published port and returns the remote
     * app response. If the target URL cannot be built, it invokes the local method instead; a
     * failed remote call is logged under 02311 and rethrown.
     */
    private Object proxyRequest(String proxyAddress, HSFRequest hsfRequest, Method appServiceMethod,
                                ServiceMetadata metadata, Object servicePOJO, Object[] methodArg,
                                long proxyTimeout) throws Exception {

        SofaHSFRequest request = (SofaHSFRequest) hsfRequest;

        String targetURL = "";
        boolean targetUrlIsOk = false;
        try {
            // The port published under "DEFAULT" plus the metadata give "host:port". The host part
            // is cut off and replaced by proxyAddress, so "<host>:12200" becomes proxyAddress
            // followed by ":12200".
            int port = metadata.getPublishPort("DEFAULT");
            String url = ServiceMetadataUtil.getTarget(port, metadata);
            String ip = url.split(":")[0];
            targetURL = proxyAddress + url.substring(ip.length());
            // Stored on the request itself, so the forwarded request carries its new target URL.
            request.setTargetURL(targetURL);
            targetUrlIsOk = true;
        } catch (Exception e) {
            LOGGER.e(metadata.getAppName(), e, "02310");
        }

        Object appResp = null;
        if (targetUrlIsOk) {
            // proxyTimeout bounds the synchronous remote call made below.
            RequestControlImpl control = new RequestControlImpl(proxyTimeout);
            try {
                // The client is looked up by the formatted target URL.
                Client client = ClientManager.getImpl().get("_SOFA", RpcUrlUtil.formatTargetURL(targetURL));
                HSFResponse response = (HSFResponse) client.invokeWithSync(request, control);
                appResp = response.getAppResponse();
            } catch (Exception e) {
                LOGGER.e(metadata.getAppName(), e, "02311");
                throw e;
            }
            LOGGER.il(metadata.getAppName(), CtxUtils.getCurrentTime() + "  tr转发正常");
        } else {
            // Fallback path: local reflective invocation with the wrapper's arguments.
            appResp = appServiceMethod.invoke(servicePOJO, methodArg);
        }
        return appResp;
    }

    /**
     * The metadata map must already be registered in the store; an unknown service name returns
     * null, which callers treat as not found.
     */
    private ServiceMetadata getServiceMetadata(String serviceName) {
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
                .get(NIOProviderServer.COMPONENT_NAME, "_metadatas");
        return metadatas.get(serviceName);
    }

    /**
     * WS counterpart, reading METADATAS_STORE_KEY_WS under COMPONENT_NAME_WS.
     */
    private ServiceMetadata getServiceMetadataWS(String serviceName) {
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
                .get(COMPONENT_NAME_WS, METADATAS_STORE_KEY_WS);
        return metadatas.get(serviceName);
    }

    /**
     * Calls the one-String setter on the service object with the caller address. A null method
     * means none is configured; any invocation failure is logged at info level and ignored, so the
     * business call still proceeds.
     */
    protected void InjectCosumerIp(String appName, Method m_setConsumerIP, Object servicePOJO,
                                   String consumerIP) {
        if (m_setConsumerIP == null) {
            return;
        }
        try {
            m_setConsumerIP.invoke(servicePOJO, consumerIP);
        } catch (Throwable t) {
            LOGGER.il(
                appName,
                new StringBuilder("Could not set consumer ip for service object [")
                    .append(servicePOJO).append("],invoke method ").append(m_setConsumerIP)
                    .append(" failed").toString(), new Object[] { t });
        }
    }

    /**
     * Looks the setter up in the method table using the key format name plus parameter type;
     * property "setIp" gives key "setIpjava.lang.String". Returns null when the metadata or the
     * property is absent.
     */
    private Method getMethodToInjectCosumerIp(ServiceMetadata metadata, String serviceName) {
        if (metadata == null) {
            return null;
        }
        Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
                .get(NIOProviderServer.COMPONENT_NAME, "_workermethods");
        String methodName = metadata.getProperty("METHOD_TO_INJECT_CONSUMERIP_PROP_KEY");
        if (methodName != null) {
            StringBuilder methodKeyBuffer = new StringBuilder(methodName);
            methodKeyBuffer.append(String.class.getName());
            return workerMethods.get(serviceName).get(methodKeyBuffer.toString());
        }
        return null;
    }

    /**
     * Null when either the worker map or the service entry is absent; callers turn that into a
     * not-found response.
     */
    private Object getWorker(String serviceName) {
        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(
                NIOProviderServer.COMPONENT_NAME, "_works");
        if (workers == null) {
            return null;
        }
        return workers.get(serviceName);
    }

    /**
     * WS counterpart, reading WORKS_STORE_KEY_WS under COMPONENT_NAME_WS with the same null
     * handling.
     */
    private Object getWorkerWS(String serviceName) {
        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(COMPONENT_NAME_WS,
                WORKS_STORE_KEY_WS);
        if (workers == null) {
            return null;
        }
        return workers.get(serviceName);
    }

    /**
     * Flattens a business exception before it is returned. The root cause's stack trace is copied
     * onto the top exception, and its cause field is set to itself, which Throwable.getCause()
     * reports as no cause. For A caused by B caused by C, A keeps its type and message but gets
     * C's frames and no cause. An exception with no cause is left unchanged.
     */
    public void cutCause(String appName, Throwable bizException) {
        Throwable rootCause = bizException;
        while (null != rootCause.getCause()) {
            rootCause = rootCause.getCause();
        }
        if (rootCause != bizException) {
            bizException.setStackTrace(rootCause.getStackTrace());
            try {
                causeField.set(bizException, bizException);
            } catch (Exception e) {
                // A reflection failure only logs a warning; the stack trace has already been
                // replaced by then.
                LOGGER.w(appName, e, "03401");
            }
        }
    }

    /**
     * Order matters: the uniform context yields the invoke id that the trace step needs, and the
     * service context is registered from whatever log context the trace step left in the tracer.
     */
    public void handleContextOnServiceRecv(HSFRequest hsfRequest, String callerUrl, ElasticContext elasticContext, InvokeContext invokeContext) {
        String invokeId = handleUniformContextOnServiceRecv(hsfRequest);
        handleTraceContextOnServiceRecv(hsfRequest, callerUrl, invokeId, elasticContext, invokeContext);
        RpcContextManager.setServiceContext((RpcLogContext) TracerFactory.getRpcTracer().getLogContext());
    }

    /**
     * Requests that are not SofaHSFRequest pass null headers to checkEntrance. The invoke id is
     * read back from the headers ContextLifeManager holds afterwards.
     */
    private String handleUniformContextOnServiceRecv(HSFRequest hsfRequest) {
        UniformContextHeaders contextHeaders = null;
        if (hsfRequest instanceof SofaHSFRequest) {
            contextHeaders = ((SofaHSFRequest) hsfRequest).getUniformContextHeaders();
        }
        ContextLifeManager.checkEntrance(contextHeaders);
        return ContextLifeManager.checkAPIQuery().getInvokeId();
    }

    /**
     * First picks the log context: with no trace map in the request, a compatible one is built
     * from the invoke id. Otherwise the tracer's current context is reused and its trace and rpc
     * ids become the invoke id and caller of the uniform headers. It then opens the server span
     * and records caller, app, protocol, wait time and elastic flags.
     */
    private void handleTraceContextOnServiceRecv(HSFRequest hsfRequest, String callerUrl,
                                                 String invokeId, ElasticContext elasticContext,
                                                 InvokeContext invokeContext) {
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        Object ctxMap = null;
        if (hsfRequest instanceof SofaHSFRequest) {
            ctxMap = ((SofaHSFRequest) hsfRequest)
                    .getRequestProp("rpc_trace_context");
        }
        // 请求中没有 trace 上下文时，创建兼容的日志上下文
        if (ctxMap == null) {
            RpcLogContext logContext = CtxUtils.createCompatibleLogContext(invokeId);
            AbstractLogContext.set(logContext);
        } else {
            // When reached through handleRequest and the request's trace map is a Map,
            // checkElasticCaller has already installed that map into the tracer, so this context
            // reflects the caller.
            RpcLogContext logContext = (RpcLogContext) rpcTracer.getLogContext();
            if (logContext == null) {
                // context 不存在时新建
                logContext = CtxUtils.createCompatibleLogContext(invokeId);
                AbstractLogContext.set(logContext);
            } else {
                // 兼容老 context
                String compatibleInvokeId = CtxUtils.createCompatibleInvokeId(
                        logContext.getTraceId(), logContext.getRpcId());
                // A null compatible id leaves the uniform headers as they are.
                if (compatibleInvokeId != null) {
                    UniformContextHeaders contextHeaders = ContextLifeManager.checkAPIQuery();
                    contextHeaders.setInvokeId(compatibleInvokeId);
                    Caller caller = contextHeaders.getCaller();
                    if (caller != null) {
                        caller.setAppName(logContext.getCallerApp());
                        caller.setIp(callerUrl);
                    }
                }
            }
        }

        String methodName = hsfRequest.getMethodName();
        String serviceName = hsfRequest.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        // Without metadata, serverRecv is not called and none of the span fields below are set.
        if (metadata == null) {
            return;
        }
        String appName = metadata.getAppName();
        RpcLogContext rpcCtx = rpcTracer.serverRecv(serviceName, methodName);
        if (rpcCtx != null) {
            rpcCtx.setCallerUrl(callerUrl);
            rpcCtx.setCurrentApp(appName);
            rpcCtx.setProtocol("TR");
            // 获取请求等待处理的时间
            Object processWaitTimeObject = invokeContext != null ? invokeContext
                    .get("bolt.invoke.wait.time") : null;
            // Only an exact Long is accepted; a missing value or any other type leaves the wait
            // time unset.
            if (processWaitTimeObject != null && processWaitTimeObject.getClass() == Long.class) {
                rpcCtx.setProcessWaitTime((Long) processWaitTimeObject);
            }
            // Elastic services record the inner ElasticRequest's target name. Otherwise, when
            // getLdcInfo() is non-null, it is recorded as that name. BeElastic is "T" only when
            // the request is being proxied.
            if (elasticContext != null) {
                if (elasticContext.isElasticService()) {
                    if (hsfRequest instanceof SofaHSFRequest) {
                        ElasticRequest elasticRequest = ElasticRequest
                                .getElasticRequest(((SofaHSFRequest) hsfRequest).getMethodArgs());
                        if (elasticRequest != null) {
                            rpcCtx.setBeElasticServiceName(elasticRequest.getBeElasticServiceName());
                        }
                    }
                } else if (elasticContext.getLdcInfo() != null) {
                    rpcCtx.setBeElasticServiceName(elasticContext.getLdcInfo().toString());
                }
                rpcCtx.setBeElastic(elasticContext.isIfElasticProxy() ? "T" : "F");
            } else {
                rpcCtx.setBeElastic("F");
            }
        }

    }

    /**
     * Closes the server span with "00", "01" or "02", as decided by the caller.
     */
    private void handleTraceContextOnServiceReturn(String resultCode) {
        TracerFactory.getRpcTracer().serverReturn(resultCode);
    }

    /**
     * Builds the ElasticContext for a request: service name, app, resolved method, arguments and
     * signatures are copied from metadata and request. It also installs the caller's trace map and
     * runs load-test processing, then for ordinary services lets ElasticChecker decide on
     * proxying. It throws when metadata or the method is missing; handleRequest turns that into an
     * error response.
     */
    private ElasticContext checkRPCServerProxy(SofaHSFRequest request,
                                              boolean isElasticService) {
        ElasticContext elasticContext = new ElasticContext();
        elasticContext.setElasticService(isElasticService);

        String serviceName = request.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        if (metadata == null) {
            // The context's app name has not been set yet at this point, so this log line carries
            // none.
            LOGGER.e(elasticContext.getAppName(), "02411", new Object[] { serviceName });
            throw new RuntimeException(LogCodes.getLog("02411", new Object[] { serviceName }));
        }
        String methodName = request.getMethodName();
        String[] sig = request.getMethodArgSigs();
        Method method = getAppMethod(serviceName, methodName, sig);

        elasticContext.setTargetServiceUniqueName(serviceName);
        elasticContext.setAppName(metadata.getAppName());
        elasticContext.setMethod(method);
        elasticContext.setMethodArgs(request.getMethodArgs());
        elasticContext.setMethodArgSigs(sig);
        elasticContext.setInterfaceName(metadata.getInterfaceName());

        checkElasticCaller(request, elasticContext);

        // 处理压测逻辑
        LoadTestIslandHelper.processLoadTestIfNecessary(dataStoreService);

        // Elastic services are not proxied; they return before route map, unique id and timeout
        // are added.
        if (isElasticService) {
            elasticContext.setIfElasticProxy(false);
            return elasticContext;
        }

        // Only SofaServiceMetadata provides the zone route map and unique id; the "_TIMEOUT"
        // service property is copied in the same block for ElasticChecker.
        if (metadata instanceof SofaServiceMetadata) {
            elasticContext.put("ZoneRouteMap", ((SofaServiceMetadata) metadata).getZoneRouteMap());
            elasticContext.put("Uniqueid",
                    ((SofaServiceMetadata) metadata).getUniqueId());

            elasticContext.put("_TIMEOUT", metadata.getServiceProperties().get("_TIMEOUT"));

        }
        ElasticChecker.checkRPCServerProxy(elasticContext);
        return elasticContext;
    }

    /**
     * When the request's trace map is a Map, it is installed into the tracer and its "Elastic"
     * entry, if any, becomes the elastic key. A missing map or another type changes nothing.
     */
    private void checkElasticCaller(SofaHSFRequest request, ElasticContext elasticContext) {
        Object ctxMap = request.getRequestProp("rpc_trace_context");
        if (ctxMap != null && ctxMap instanceof Map) {
            RpcTracer rpcTracer = TracerFactory.getRpcTracer();
            rpcTracer.setLogContext(ctxMap);
            Map<String, String> rpcCtx = (Map<String, String>) ctxMap;
            String elastic = rpcCtx.get("Elastic");
            if (elastic != null) {
                elasticContext.setElasticKey(elastic);
            }
        }
    }

    /**
     * The key is the method name followed by each signature; "query" with
     * ["java.lang.String","int"] looks up "queryjava.lang.Stringint". A null sig, an unknown
     * service or a missing entry is logged under 02412 and rethrown as RuntimeException("Cannot
     * find invoke method!").
     */
    private Method getAppMethod(String serviceName, String methodName, String[] sig) {
        Method appServiceMethod;
        try {
            StringBuilder methodKeyBuffer = new StringBuilder();
            methodKeyBuffer.append(methodName);
            for (int i = 0; i < sig.length; i++) {
                methodKeyBuffer.append(sig[i]);
            }
            Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
                    .get(NIOProviderServer.COMPONENT_NAME, "_workermethods");
            appServiceMethod = workerMethods.get(serviceName).get(methodKeyBuffer.toString());
            if (appServiceMethod == null) {
                throw new NoSuchMethodException(LogCodes.getLog("02412", new Object[] {
                        methodName, serviceName }));
            }

        } catch (Exception e) {
            LOGGER.el(null, e, LogCodes.getLog("02412", new Object[] {
                    methodName, serviceName }));
            throw new RuntimeException("Cannot find invoke method!", e);
        }
        return appServiceMethod;
    }

    /**
     * WS counterpart, reading the method table under WORKERMETHODS_STORE_KEY_WS with the same key
     * format and failure handling as getAppMethod.
     */
    private Method getAppMethodWS(String serviceName, String methodName, String[] sig) {
        Method appServiceMethod;
        try {
            StringBuilder methodKeyBuffer = new StringBuilder();
            methodKeyBuffer.append(methodName);
            for (int i = 0; i < sig.length; i++) {
                methodKeyBuffer.append(sig[i]);
            }
            Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
                    .get(COMPONENT_NAME_WS, WORKERMETHODS_STORE_KEY_WS);
            appServiceMethod = workerMethods.get(serviceName).get(methodKeyBuffer.toString());
            if (appServiceMethod == null) {
                throw new NoSuchMethodException(LogCodes.getLog("02412", new Object[] {
                        methodName, serviceName }));
            }

        } catch (Exception e) {
            LOGGER.el(null, e, LogCodes.getLog("02412", new Object[] {
                    methodName, serviceName }));
            throw new RuntimeException("Cannot find invoke method!", e);
        }
        return appServiceMethod;
    }
}
