/*
 * Routes each server-side TR request to one of four handlers, runs it and sends the response
 * through the AsyncContext. handleRequest first builds an ElasticContext with checkRPCServerProxy,
 * then picks a path from the ElasticServiceType and the context's proxy flag: the plain
 * RpcProcessor, a proxied call through ElasticClient, a reflective call on a local worker named
 * inside the arguments, or an asynchronous handoff to ElasticServerHandler. Each path binds the
 * tracer log context and uniform context headers to the thread before the work starts. The three
 * elastic paths then close the span with serverReturn and collect metrics. Service metadata,
 * worker objects and method tables are read from the injected DataStoreService, either under the
 * TR server component or under the WS component when the request carries a request type. The
 * elastic paths swap the thread context class loader to the application's loader and restore it in
 * finally.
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
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.util.MetricsUtil;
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
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.rpc.remoting.tr.server.RpcProcessor;
import com.alipay.sofa.rpc.remoting.tr.server.RpcProcessorHook;
import com.alipay.sofa.service.hsf.service.ctx.Caller;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.CtxUtils;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * The RpcProcessor must be injected through setRpcProcessor before the first request, because the
 * plain path and both business-exception branches call it.
 */
public class AlipayRpcProcessorHook implements RpcProcessorHook {

    private static final Log   LOGGER                    = LogFactory.getLog(AlipayRpcProcessorHook.class);

    /**
     * Null until setRpcProcessor runs; handleRequest's plain path and cutCause in the catch blocks
     * dereference it.
     */
    private RpcProcessor       rpcProcessor;

    /**
     * Holds every lookup table this class reads: metadata, workers and method maps for both
     * components, keyed by component name and store key. It is also handed to
     * LoadTestIslandHelper.
     */
    @Inject
    private DataStoreService   dataStoreService;

    /**
     * Default profiling threshold. The app property read after each elastic call takes precedence
     * for that call only.
     */
    private int                threshold                 = 300;

    /**
     * Both this key and PROFILE_THRESHOLD are passed to SofaRuntimeAdapter.getAppProperty, which
     * returns the value that the profiling check in finally parses.
     */
    private static final String OLD_PROFILE_THRESHOLD    = "core_inbound_timer_threshold_tr";

    private static final String PROFILE_THRESHOLD        = "rpc_profile_threshold_tr";

    /**
     * Component name and store keys for the WS tables; getServiceMetadataWS, getWorkerWS and
     * getAppMethodWS read with these instead of NIOProviderServer.COMPONENT_NAME and the
     * underscore keys.
     */
    public static final String  COMPONENT_NAME_WS        = "com.alipay.sofa.rpc.remoting.ws.impl.XFireJettyProviderServer";
    public static final String  WORKS_STORE_KEY_WS        = "_worksWS";
    public static final String  WORKERMETHODS_STORE_KEY_WS = "_workermethodsWS";
    public static final String  METADATAS_STORE_KEY_WS    = "_metadatasWS";

    /**
     *
     * @see RpcProcessorHook#setRpcProcessor(RpcProcessor)
     */
    @Override
    public void setRpcProcessor(RpcProcessor rpcProcessor) {
        this.rpcProcessor = rpcProcessor;
    }

    /**
     *
     * @see RpcProcessorHook#handleRequest(BizContext, AsyncContext, SofaRequest)
     */
    @Override
    public void handleRequest(BizContext bizContext, AsyncContext asyncContext, SofaRequest request) {

        // The remote host is passed on as the caller URL, used in error messages, profile logs and
        // the caller IP stored in trace headers.
        String callerUrl = bizContext.getRemoteHost();
        // NULL marks a service that is not elastic. Any other value makes checkRPCServerProxy
        // return with the proxy flag off, so elastic services always take the switch below.
        ElasticServiceType type = ElasticChecker.checkElasticService(
            request.getTargetServiceUniqueName(), request.getMethodName());
        boolean isElasticService = !ElasticServiceType.NULL.equals(type);
        // Null when the service has no registered metadata. It is used only as the logging app in
        // the catch below.
        String appName = getAppNameByRequest(request);
        ElasticContext elasticContext = null;
        try {
            // Throws when the service has no metadata or the method is not in the method table.
            // The catch then answers directly with an error response, because no trace span has
            // been opened yet.
            elasticContext = checkRPCServerProxy(request, isElasticService);
        } catch (Throwable e) {
            LOGGER.e(appName, e, AlipayLogCodes.ERROR_ELASTIC_SERVERPROXYCHECK_ERROR);
            RpcErrorType rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            SofaResponse sofaResponse = new SofaResponse();
            sofaResponse
                .setErrorMsg("服务端处理出现未知异常.请查看服务端相关日志确认！" + "cause by:" + e.getMessage());
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();
            // If the lookup failed before checkElasticCaller ran, this request has set no log
            // context, so the error is reported only when one exists.
            if (rpcLogContext != null) {
                TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), e,
                    rpcErrorType, rpcLogContext.getCurrentApp());
            }
            asyncContext.sendResponse(sofaResponse);
            return;
        }
        // When not proxying, the switch picks the handler. NULL uses the normal processor, which
        // may defer its reply. RPC runs handleRequest0 synchronously. MESSAGE and ANTQ go to
        // processElasticHandle, which replies itself only on failure. Any other type sends nothing
        // from here.
        if (!elasticContext.isIfElasticProxy()) {
            switch (type) {
                case NULL:
                    rpcHandleRequest(bizContext, asyncContext, request, elasticContext,
                        bizContext.getInvokeContext());
                    break;
                case RPC:
                    asyncContext.sendResponse(handleRequest0(request, callerUrl, elasticContext,
                        bizContext.getInvokeContext()));
                    break;
                case MESSAGE:
                    processElasticHandle(request, asyncContext, callerUrl, elasticContext,
                        bizContext.getInvokeContext(), type);
                    break;
                case ANTQ:
                    processElasticHandle(request, asyncContext, callerUrl, elasticContext,
                        bizContext.getInvokeContext(), type);
                    break;
                default:
                    break;
            }
        } else {
            // Proxy path: the call is forwarded elsewhere and its result is sent back
            // synchronously.
            asyncContext.sendResponse(elasticServiceHandleRequest(request, callerUrl,
                elasticContext, bizContext.getInvokeContext()));
        }
    }

    /**
     * Resolves the app that owns the target service through the TR metadata table; null when the
     * service is unknown.
     */
    private String getAppNameByRequest(SofaRequest request) {
        String serviceName = request.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        return metadata != null ? metadata.getAppName() : null;
    }

    /**
     * Rpc用这个
     * @param bizContext
     * @param asyncContext
     * @param request
     * @param elasticContext
     * @param invokeContext
     */
    public void rpcHandleRequest(BizContext bizContext, AsyncContext asyncContext,
                                 SofaRequest request, ElasticContext elasticContext,
                                 InvokeContext invokeContext) {
        // Binding the trace context first lets the processor and anything it calls see this
        // request's server span and service context.
        handleTraceContextOnServiceRecvRPCProcessor(request, bizContext.getRemoteHost(),
            elasticContext, invokeContext);
        Object response = rpcProcessor.handleRequest0(request, bizContext.getRemoteHost());
        sendResponseIfNotAsyncChain(asyncContext, response);
    }

    /**
     * The "rpc_async_chain" flag is removed, not just read, so it is consumed by this request.
     * When it is true the processor has taken over replying, and sending here would answer twice.
     */
    private void sendResponseIfNotAsyncChain(AsyncContext asyncContext, Object response) {
        RpcInvokeContext context = RpcInvokeContext.getContext();
        Boolean isAsyncChain = (Boolean) context.remove("rpc_async_chain");
        // Null or false means nobody took over the reply, so the processor's result is sent now.
        if (isAsyncChain == null || !isAsyncChain) {
            asyncContext.sendResponse(response);
        }
    }

    /**
     * handle traceContext and bind to thread local
     * @param request
     * @param callerUrl
     * @param elasticContext
     * @param invokeContext
     */
    private void handleTraceContextOnServiceRecvRPCProcessor(SofaRequest request, String callerUrl,
                                                             ElasticContext elasticContext,
                                                             InvokeContext invokeContext) {
        // Same steps as handleContextOnServiceRecv: open the server span, then publish the
        // resulting log context as the service context.
        handleTraceContextOnServiceRecv(request, callerUrl, elasticContext, invokeContext);
        RpcContextManager.setServiceContext((RpcLogContext) TracerFactory.getRpcTracer()
            .getLogContext());
    }

    /**
     * Handles a call the elastic checker marked for proxying. Instead of invoking a local worker,
     * it forwards the call through ElasticClient.proxy wrapped by AmbushRPCUtil.invokeServer, and
     * turns the outcome into a SofaResponse. Span close and metrics run in finally for success and
     * failure alike.
     */
    public SofaResponse elasticServiceHandleRequest(SofaRequest request, String callerUrl,
                                                    final ElasticContext elasticContext,
                                                    InvokeContext invokeContext) {
        handleContextOnServiceRecv(request, callerUrl, elasticContext, invokeContext);
        String serviceName = request.getTargetServiceUniqueName();
        SofaResponse response = new SofaResponse();
        final String appName = elasticContext.getAppName();
        final String methodName = elasticContext.getMethod().getName();
        final Object[] methodArg = elasticContext.getMethodArgs();
        // A non-empty request type selects the WS metadata table instead of the TR one.
        boolean isWs = !Strings.isNullOrEmpty(elasticContext.getRequestType());
        ServiceMetadata metadata = isWs ? getServiceMetadataWS(serviceName)
            : getServiceMetadata(serviceName);
        String enterMsg = LogCodes.getLiteLog("00302", new Object[] { methodName, methodArg.length });
        // Profiler is reset before start so timings left on this thread by an earlier call do not
        // add to this one.
        Profiler.reset();
        Profiler.start(enterMsg);
        long beginTime = System.currentTimeMillis();
        // Saved so finally can restore the worker thread's loader whatever happens inside the
        // call.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                SofaRuntimeAdapter.getAppClassLoader(appName, cl));
            // Data collection runs once before the call with no result and once in finally with
            // the response, the two calls differing in the fifth flag.
            AmbushRPCUtil.processDataCollect(elasticContext.getMethod(), methodArg, "SYNC", null,
                true, true);
            // invokeServer may replace the arguments through setMethodArguments. Writing them into
            // elasticContext makes the later proxy call use the replaced values.
            CodeWrapper codeWrapper = new CodeWrapper() {

                @Override
                public void setMethodArguments(Object[] arguments) {
                    elasticContext.setMethodArgs(arguments);
                }

                @Override
                public Object call() throws Exception {
                    return ElasticClient.proxy(appName, elasticContext);
                }
            };
            Object ret = AmbushRPCUtil.invokeServer(codeWrapper,
                elasticContext.getMethod(), methodArg, "SYNC", metadata.getUniqueId());
            response.setAppResponse(ret);
        } catch (Throwable t) {
            boolean isBizException = false;
            String errorType = null;
            RpcErrorType rpcErrorType;
            // InvocationTargetException is treated as a business exception. Its cause, after
            // cutCause, becomes the app response and no error message is set, so the caller
            // receives the exception as a normal result. Any other throwable only gets an error
            // message.
            if (t instanceof InvocationTargetException) {
                isBizException = true;
                errorType = "业务异常";
                rpcErrorType = RpcErrorType.BIZ_ERROR;
                Throwable bizException = t.getCause();
                rpcProcessor.cutCause(appName, bizException);
                response.setAppResponse(bizException);
            } else {
                errorType = "未知异常：" + t.getMessage();
                rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            }
            // Arguments are joined with commas and no trailing separator, e.g. [1, "a", null]
            // gives "1,a,null". Null or empty arguments give an empty string.
            StringBuilder methodArgsBuilder = new StringBuilder();
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }
            if (!isBizException) {
                response.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName,
                        methodName, errorType, callerUrl, methodArgsBuilder.toString() }));
            }
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();

            // The current app is read from the tracer's log context, which
            // handleContextOnServiceRecv set at the start of this method.
            TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), t,
                rpcErrorType, rpcLogContext.getCurrentApp());
            // finally still runs before this return, so the class loader is restored and the span
            // is closed for failed calls too.
            return response;
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
            // duration is wall-clock time and is only printed. The threshold is compared against
            // Profiler.getDuration, not against this value.
            long duration = System.currentTimeMillis() - beginTime;
            Profiler.release();
            // The app property is read under the old key and the new key. When it is non-empty it
            // is used for this call only, and the field keeps the default. A non-numeric value
            // makes Integer.valueOf throw here inside finally.
            String config_threshold = SofaRuntimeAdapter.getAppProperty(appName,
                OLD_PROFILE_THRESHOLD, PROFILE_THRESHOLD, null);
            int profileThreshold = threshold;
            if (!Strings.isNullOrEmpty(config_threshold)) {
                profileThreshold = Integer.valueOf(config_threshold);
            }
            // Example: the default threshold is 300 and the property is "500". A 400 ms call logs
            // nothing, while with no property set the same call is profiled.
            if (Profiler.getDuration() > profileThreshold) {
                TracerFactory.getRpcTracer()
                    .profile(
                        "TR",
                        LogCodes.getLiteLog("00303",
                            new Object[] { serviceName, methodName, duration, callerUrl,
                                    Profiler.dump() }));
            }
            Profiler.reset();
            // Result code derivation: "02" when an error message was set (unknown failure), "01"
            // when the app response is a Throwable (business exception), and "00" otherwise.
            String resultCode;
            if (response.isError()) {
                resultCode = "02";
            } else {
                resultCode = response.getAppResponse() instanceof Throwable ? "01" : "00";
            }

            AmbushRPCUtil.processDataCollect(elasticContext.getMethod(), methodArg,
                "SYNC", response.getAppResponse(), false, true);
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();
            // Closes the span opened by handleContextOnServiceRecv. The log context is captured
            // first so metrics are collected for this request.
            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);
        }
        return response;
    }

    /**
     * Serves RPC-type elastic services. The real target service, method, signatures and arguments
     * are carried inside the request arguments as an ElasticRequest. The method looks up that
     * inner service's worker and method and invokes it reflectively, with the same profiling,
     * error and trace handling as elasticServiceHandleRequest.
     */
    public SofaResponse handleRequest0(SofaRequest request, String callerUrl,
                                       ElasticContext elasticContext, InvokeContext invokeContext) {
        handleContextOnServiceRecv(request, callerUrl, elasticContext, invokeContext);
        ElasticRequest elasticRequest = ElasticRequest.getElasticRequest(request.getMethodArgs());
        String appName = getAppNameByRequest(request);
        // A span was already opened above, so each early exit goes through closeServerSpan to
        // report "02" and collect metrics before returning.
        if (elasticRequest == null) {
            LOGGER.e(appName, AlipayLogCodes.ERROR_ELASTIC_REQUEST_NULL);
            SofaResponse errorResponse = new SofaResponse();
            errorResponse.setErrorMsg("Elastic request not found for service "
                                      + request.getTargetServiceUniqueName());
            return closeServerSpan(errorResponse);
        }
        boolean isWs = !Strings.isNullOrEmpty(elasticRequest.getRequestType());
        String serviceName = elasticRequest.getTargetServiceUniqueName();
        ServiceMetadata metadata = isWs ? getServiceMetadataWS(serviceName)
            : getServiceMetadata(serviceName);
        if (null == metadata) {
            return closeServerSpan(cannotFoundService(null, serviceName));
        }
        // The worker is the service implementation object that the method is invoked on; a missing
        // worker is answered like a missing service.
        Object servicePOJO = isWs ? getWorkerWS(serviceName) : getWorker(serviceName);
        if (null == servicePOJO) {
            return closeServerSpan(cannotFoundService(metadata.getAppName(), serviceName));
        }
        SofaResponse response = new SofaResponse();
        // From here on appName is the inner service's app, so the class loader swap and the
        // threshold property use that app.
        appName = metadata.getAppName();
        final String methodName = elasticRequest.getMethodName();
        final Object[] methodArg = elasticRequest.getMethodArgs();
        String[] sig = elasticRequest.getMethodArgSigs();
        String enterMsg = LogCodes.getLiteLog("00302", new Object[] { methodName, methodArg.length });
        Profiler.reset();
        Profiler.start(enterMsg);
        long beginTime = System.currentTimeMillis();
        Method appServiceMethod = null;
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                SofaRuntimeAdapter.getAppClassLoader(appName, cl));
            // A missing method surfaces as a RuntimeException, which the catch treats as an
            // unknown error rather than a business one.
            appServiceMethod = isWs ? getAppMethodWS(serviceName, methodName, sig) : getAppMethod(
                serviceName, methodName, sig);
            final Method finalAppServiceMethod = appServiceMethod;
            // SimpleCodeWrapper keeps the arguments in args, which invokeServer may replace before
            // call runs. Method.invoke wraps exceptions thrown by the service in
            // InvocationTargetException, which sends them to the business branch.
            CodeWrapper codeWrapper = new SimpleCodeWrapper(methodArg) {
                @Override
                public Object call() throws Exception {
                    return finalAppServiceMethod.invoke(servicePOJO, args);
                }
            };
            Object appResp = AmbushRPCUtil.invokeServer(codeWrapper,
                appServiceMethod, methodArg, "SYNC", metadata.getUniqueId());
            response.setAppResponse(appResp);
        } catch (Throwable t) {
            boolean isBizException = false;
            String errorType = null;
            RpcErrorType rpcErrorType;
            // The classification matches elasticServiceHandleRequest: a business exception becomes
            // the app response, and anything else becomes an error message built from service,
            // method, error text, caller and arguments.
            if (t instanceof InvocationTargetException) {
                isBizException = true;
                errorType = "业务异常";
                rpcErrorType = RpcErrorType.BIZ_ERROR;
                Throwable bizException = t.getCause();
                rpcProcessor.cutCause(appName, bizException);
                response.setAppResponse(bizException);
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
                response.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName,
                        methodName, errorType, callerUrl, methodArgsBuilder.toString() }));
            }
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();

            TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), t,
                rpcErrorType, rpcLogContext.getCurrentApp());
            // finally runs before this return, so failures are also profiled, coded and closed.
            return response;
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
            long duration = System.currentTimeMillis() - beginTime;
            Profiler.release();
            // The threshold property is read for the inner service's app, since appName was
            // reassigned above.
            String config_threshold = SofaRuntimeAdapter.getAppProperty(appName,
                OLD_PROFILE_THRESHOLD, PROFILE_THRESHOLD, null);
            int profileThreshold = threshold;
            if (!Strings.isNullOrEmpty(config_threshold)) {
                profileThreshold = Integer.valueOf(config_threshold);
            }
            if (Profiler.getDuration() > profileThreshold) {
                TracerFactory.getRpcTracer()
                    .profile(
                        "TR",
                        LogCodes.getLiteLog("00303",
                            new Object[] { serviceName, methodName, duration, callerUrl,
                                    Profiler.dump() }));
            }
            Profiler.reset();
            // Same result codes as the proxy path: "02" error, "01" throwable response, "00"
            // success.
            String resultCode;
            if (response.isError()) {
                resultCode = "02";
            } else {
                resultCode = response.getAppResponse() instanceof Throwable ? "01" : "00";
            }
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();

            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);
        }
        return response;
    }

    /**
     * 处理超级异步调用
     */
    public void processElasticHandle(SofaRequest request, AsyncContext asyncContext, String callerUrl,
                                     final ElasticContext elasticContext,
                                     InvokeContext invokeContext, ElasticServiceType type) {
        // Hands MESSAGE and ANTQ requests to ElasticServerHandler together with the AsyncContext,
        // so on success the handler owns the reply. This method sends a response only when the
        // handoff throws. The span is closed as soon as the handoff returns.
        handleContextOnServiceRecv(request, callerUrl, elasticContext, invokeContext);
        final Object[] methodArg = elasticContext.getMethodArgs();
        String appName = elasticContext.getAppName();
        String serviceName = elasticContext.getTargetServiceUniqueName();
        String methodName = elasticContext.getMethod().getName();
        SofaResponse response = new SofaResponse();
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                SofaRuntimeAdapter.getAppClassLoader(appName, cl));
            ElasticServerHandler.getInstance().handle(appName, methodArg, asyncContext, type);
        } catch (Throwable t) {
            RpcErrorType rpcErrorType = RpcErrorType.UNKNOWN_ERROR;
            // The error text combines the handling type's method name with the throwable's
            // message.
            String errorType = "To " + type.getMethodName() + " error!" + t.getMessage();
            StringBuilder methodArgsBuilder = new StringBuilder();
            if (methodArg != null && methodArg.length > 0) {
                for (int i = 0; i < methodArg.length - 1; i++) {
                    methodArgsBuilder.append(methodArg[i]);
                    methodArgsBuilder.append(",");
                }
                methodArgsBuilder.append(methodArg[methodArg.length - 1]);
            }
            response.setErrorMsg(LogCodes.getLog("02413", new Object[] { serviceName, methodName,
                    errorType, callerUrl, methodArgsBuilder.toString() }));
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();

            TracerFactory.getRpcTracer().reportServerError(request.getMethodArgSigs(), t,
                rpcErrorType, rpcLogContext.getCurrentApp());
            // finally runs after this return and sends the error response built here.
            return;
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
            // Only "00" or "02" are possible here, because a business result is never set on this
            // path.
            String resultCode = response.isError() ? "02" : "00";
            RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();

            handleTraceContextOnServiceReturn(resultCode);
            MetricsUtil.collectMetricsOnServiceReturn(logContext);
            // A reply is sent only on error; after a successful handoff, replying here would
            // compete with the handler's own reply.
            if (response.isError()) {
                asyncContext.sendResponse(response);
            }
        }
    }

    /**
     * record service return
     * @param resultCode
     */
    public void handleTraceContextOnServiceReturn(String resultCode) {
        // Closes the current server span with the given code: "00" for success, "01" for a
        // business exception, "02" for an error.
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        rpcTracer.serverReturn(resultCode);

    }

    /**
     * Used for early exits after the span has been opened. It always closes with "02", collects
     * metrics and returns the given response unchanged.
     */
    private SofaResponse closeServerSpan(SofaResponse response) {
        RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        handleTraceContextOnServiceReturn("02");
        MetricsUtil.collectMetricsOnServiceReturn(logContext);
        return response;
    }

    /**
     * Public entry used by the elastic paths: it opens the server span and then publishes the
     * tracer's log context as the service context for RpcContextManager.
     */
    public void handleContextOnServiceRecv(SofaRequest request, String callerUrl,
                                           ElasticContext elasticContext, InvokeContext invokeContext) {
        handleTraceContextOnServiceRecv(request, callerUrl, elasticContext, invokeContext);
        RpcContextManager.setServiceContext((RpcLogContext) TracerFactory.getRpcTracer()
            .getLogContext());

    }

    /**
     * handle traceContext and bind to thread local
     * @param request
     * @param callerUrl
     * @param elasticContext
     * @param invokeContext
     */
    private void handleTraceContextOnServiceRecv(SofaRequest request, String callerUrl,
                                                 ElasticContext elasticContext,
                                                 InvokeContext invokeContext) {

        // Order matters: the uniform headers get an invoke id first. That id seeds a compatible
        // log context when the request carries no trace map, or is rebuilt from the trace and rpc
        // ids when it does.
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();

        String invokeId = handleUniformContextOnServiceRecv();
        Object ctxMap = null;

        ctxMap = request.getRequestProp("rpc_trace_context");
        // A missing trace map means the caller sent no trace information, so a log context derived
        // from the invoke id is created and bound.
        if (ctxMap == null) {
            //如果rpcTrace信息为空，说明客户端版本比较老或者无sofa,创建一个compatible 上下文;
            RpcLogContext logContext = CtxUtils.createCompatibleLogContext(invokeId);
            AbstractLogContext.set(logContext);
        } else {
            //兼容旧版本客户端  共同存在logcontext  进行traceid,rpcid 兼容处理
            RpcLogContext logContext = (RpcLogContext) rpcTracer.getLogContext();
            // checkElasticCaller normally set the log context from this same map. Null means the
            // tracer could not build one, so the compatible context is used instead.
            if (logContext == null) {
                logContext = CtxUtils.createCompatibleLogContext(invokeId);
                AbstractLogContext.set(logContext);
            } else {
                String compatibleInvokeId = CtxUtils.createCompatibleInvokeId(
                    logContext.getTraceId(), logContext.getRpcId());
                // The compatible id, the caller's app and the caller host are copied into the
                // uniform headers.
                if (compatibleInvokeId != null) {
                    UniformContextHeaders contextHeaders = ContextLifeManager
                        .checkAPIQuery();
                    contextHeaders.setInvokeId(compatibleInvokeId);
                    Caller caller = contextHeaders.getCaller();
                    if (caller != null) {
                        caller.setAppName(logContext.getCallerApp());
                        caller.setIp(callerUrl);
                    }
                }

            }

        }

        String methodName = request.getMethodName();
        String serviceName = request.getTargetServiceUniqueName();
        // The outer request's service is used here, not the inner target of an ElasticRequest.
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        String appName = metadata.getAppName();

        // serverRecv opens the server span. A null result leaves the span attributes unset.
        RpcLogContext rpcCtx = rpcTracer.serverRecv(serviceName, methodName);
        if (rpcCtx != null) {
            rpcCtx.setCallerUrl(callerUrl);
            rpcCtx.setCurrentApp(appName);
            rpcCtx.setProtocol("TR");

            // The wait time is recorded only when the invoke context holds a Long under that key;
            // any other type is ignored.
            Object processWaitTimeObject = (invokeContext != null) ? invokeContext
                    .get("bolt.invoke.wait.time") : null;
            if (processWaitTimeObject != null && processWaitTimeObject.getClass() == Long.class) {
                rpcCtx.setProcessWaitTime((Long) processWaitTimeObject);
            }
            // beElasticServiceName comes from the inner ElasticRequest for elastic services and
            // from the LDC info otherwise. beElastic is "T" only when the call is being proxied,
            // and "F" when there is no elastic context.
            if (elasticContext != null) {
                if (elasticContext.isElasticService()) {
                    ElasticRequest elasticRequest = ElasticRequest.getElasticRequest(request
                        .getMethodArgs());
                    if (elasticRequest != null) {
                        rpcCtx.setBeElasticServiceName(elasticRequest.getBeElasticServiceName());
                    }
                } else {
                    if (elasticContext.getLdcInfo() != null) {
                        rpcCtx.setBeElasticServiceName(elasticContext.getLdcInfo().toString());
                    }
                }
                rpcCtx.setBeElastic(elasticContext.isIfElasticProxy() ? "T" : "F");
            } else {
                rpcCtx.setBeElastic("F");
            }
        }
    }

    /**
     * Builds the invoke id from the tracer's log context and stores it in the uniform headers.
     * Example: trace id "t1" with rpc id segments "0" and "1" gives "t1_0_1". A null rpc id
     * becomes "", which splits into one empty segment and gives "t1_".
     */
    private String handleUniformContextOnServiceRecv() {

        UniformContextHeaders contextHeaders = null;
        // checkEntrance is called with null, and the headers are then fetched by checkAPIQuery.
        ContextLifeManager.checkEntrance(contextHeaders);

        contextHeaders = ContextLifeManager.checkAPIQuery();

        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        RpcLogContext rpcLogContext = (RpcLogContext) rpcTracer.getLogContext();
        if (rpcLogContext != null) {
            String rpcId = rpcLogContext.getRpcId();
            String traceId = rpcLogContext.getTraceId();
            String invokeId = traceId;
            if (rpcId == null) {
                rpcId = "";
            }
            List<String> rpcIds = Splitter.on(AbstractLogContext.RPC_ID_SEPARATOR).splitToList(
                rpcId);
            for (String id : rpcIds) {
                invokeId += "_";
                invokeId += id;
            }
            contextHeaders.setInvokeId(invokeId);
        }
        // Read back from the headers, so without a log context this returns whatever invoke id the
        // headers already hold.
        return ContextLifeManager.checkAPIQuery().getInvokeId();
    }

    /**
     *找不到接口，返回带错误信息的响应
     * @param serviceName
     * @return
     */
    private SofaResponse cannotFoundService(String appName, String serviceName) {
        // Builds the "service not found" response and logs it under the given app, which may be
        // null.
        SofaResponse response = new SofaResponse();
        String errorMsg = LogCodes.getLog("02411", new Object[] { serviceName });
        response.setErrorMsg(errorMsg);

        LOGGER.e(appName, "02411", new Object[] { serviceName });

        return response;
    }

    /**
     * 检查服务端是否有超级代理功能
     * @param request
     * @return
     */
    private ElasticContext checkRPCServerProxy(SofaRequest request, boolean isElasticService) {
        // Fills an ElasticContext from the TR metadata and method tables, loads the caller's trace
        // map, runs load-test handling, and lets ElasticChecker decide proxying for non-elastic
        // services. Any lookup failure throws to handleRequest.
        ElasticContext elasticContext = new ElasticContext();
        elasticContext.setElasticService(isElasticService);
        String serviceName = request.getTargetServiceUniqueName();
        ServiceMetadata metadata = getServiceMetadata(serviceName);
        if (metadata == null) {
            LOGGER.e(null, "02411", new Object[] { serviceName });
            throw new RuntimeException(LogCodes.getLog("02411", new Object[] { serviceName }));
        }
        String methodName = request.getMethodName();
        String[] sig = request.getMethodArgSigs();
        // Throws RuntimeException when the method key is absent, which aborts the request before
        // any span is opened.
        Method method = getAppMethod(serviceName, methodName, sig);
        elasticContext.setTargetServiceUniqueName(serviceName);
        elasticContext.setAppName(metadata.getAppName());
        elasticContext.setMethod(method);
        elasticContext.setMethodArgs(request.getMethodArgs());
        elasticContext.setMethodArgSigs(sig);
        elasticContext.setInterfaceName(metadata.getInterfaceName());
        // Must run before handleTraceContextOnServiceRecv, because it installs the request's trace
        // map as the tracer's log context that the later steps read.
        checkElasticCaller(request, elasticContext);

        LoadTestIslandHelper.processLoadTestIfNecessary(dataStoreService);
        // Elastic services are never proxied; the flag is forced off and ElasticChecker is
        // skipped.
        if (isElasticService) {
            elasticContext.setIfElasticProxy(false);
            return elasticContext;
        } else {
            // Zone routes, unique id and timeout are added only for this metadata subtype, for
            // ElasticChecker to use.
            if (metadata instanceof SofaServiceMetadata) {
                elasticContext.put("ZoneRouteMap",
                    ((SofaServiceMetadata) metadata).getZoneRouteMap());
                elasticContext.put("Uniqueid",
                    ((SofaServiceMetadata) metadata).getUniqueId());
                elasticContext.put("_TIMEOUT", metadata.getServiceProperties().get("_TIMEOUT"));
            }
            // handleRequest reads the proxy flag from the context as ElasticChecker leaves it.
            ElasticChecker.checkRPCServerProxy(elasticContext);
        }
        return elasticContext;
    }

    /**
     * Installs the request's trace map as the tracer's log context, even when it is null. It
     * copies the "Elastic" entry, if present, into the context's elastic key.
     */
    private void checkElasticCaller(SofaRequest request, ElasticContext elasticContext) {
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        Object ctxMap = request.getRequestProp("rpc_trace_context");
        rpcTracer.setLogContext(ctxMap);
        if (ctxMap != null && ctxMap instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> rpcCtx = (Map<String, String>) ctxMap;
            String elastic = rpcCtx.get("Elastic");
            if (elastic != null) {
                elasticContext.setElasticKey(elastic);
            }
        }
    }

    /**
     * 搜索被调的服务及对应的方法
     * @param serviceName
     * @param methodName
     * @param sig
     * @return
     */
    private Method getAppMethod(String serviceName, String methodName, String[] sig) {
        // The lookup key is the method name followed directly by each signature string, e.g. "say"
        // with ["java.lang.String", "int"] gives "sayjava.lang.Stringint". Any exception,
        // including an unknown service, is logged and rethrown as "Cannot find invoke method!".
        try {
            StringBuilder methodKeyBuffer = new StringBuilder();
            methodKeyBuffer.append(methodName);
            for (int i = 0; i < sig.length; i++) {
                methodKeyBuffer.append(sig[i]);
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
                .get(NIOProviderServer.COMPONENT_NAME, "_workermethods");
            Method appServiceMethod = workerMethods.get(serviceName).get(
                methodKeyBuffer.toString());
            if (appServiceMethod == null) {
                throw new NoSuchMethodException(LogCodes.getLog("02412", new Object[] {
                        methodName,
                        serviceName }));
            } else {
                return appServiceMethod;
            }
        } catch (Exception e) {
            LOGGER.el(null, e, LogCodes.getLog("02412", new Object[] { methodName, serviceName }));
            throw new RuntimeException("Cannot find invoke method!", e);
        }
    }

    /**
     * 搜索被调的服务及对应的方法WS
     * @param serviceName
     * @param methodName
     * @param sig
     * @return
     */
    private Method getAppMethodWS(String serviceName, String methodName, String[] sig) {
        // Same key scheme and failure handling as getAppMethod, but it reads the WS method table.
        try {
            StringBuilder methodKeyBuffer = new StringBuilder();
            methodKeyBuffer.append(methodName);
            for (int i = 0; i < sig.length; i++) {
                methodKeyBuffer.append(sig[i]);
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Method>> workerMethods = (Map<String, Map<String, Method>>) dataStoreService
                    .get(COMPONENT_NAME_WS, WORKERMETHODS_STORE_KEY_WS);
            Method appServiceMethod = workerMethods.get(serviceName).get(
                    methodKeyBuffer.toString());
            if (appServiceMethod == null) {
                throw new NoSuchMethodException(LogCodes.getLog("02412", new Object[] {
                        methodName,
                        serviceName }));
            } else {
                return appServiceMethod;
            }
        } catch (Exception e) {
            LOGGER.el(null, e, LogCodes.getLog("02412", new Object[] { methodName, serviceName }));
            throw new RuntimeException("Cannot find invoke method!", e);
        }
    }

    /**
     * 取得一个serviceMetadata,包含了service的一些配置信息
     * @param serviceName
     * @return
     */
    @SuppressWarnings("unchecked")
    private ServiceMetadata getServiceMetadata(String serviceName) {
        // Returns null when the service is not registered in the TR metadata table.
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
            .get(NIOProviderServer.COMPONENT_NAME, "_metadatas");
        return metadatas.get(serviceName);
    }

    /**
     * 取得一个serviceMetadata,包含了service的一些配置信息
     * @param serviceName
     * @return
     */
    @SuppressWarnings("unchecked")
    private ServiceMetadata getServiceMetadataWS(String serviceName) {
        // Returns null when the service is not registered in the WS metadata table.
        Map<String, ServiceMetadata> metadatas = (Map<String, ServiceMetadata>) dataStoreService
                .get(COMPONENT_NAME_WS, METADATAS_STORE_KEY_WS);
        return metadatas.get(serviceName);
    }

    /**
     * 取得服务实现对象
     * @param serviceName
     * @return
     */
    @SuppressWarnings("unchecked")
    private Object getWorker(String serviceName) {
        // Returns null when the worker table is absent or has no entry for the service; callers
        // answer that with a service-not-found response.
        Map<String, Object> workers = (Map<String, Object>) dataStoreService.get(NIOProviderServer.COMPONENT_NAME, "_works");
        if (workers == null) {
            return null;
        }
        return workers.get(serviceName);
    }

    /**
     * WS
     * 取得服务实现对象
     * @param serviceName
     * @return
     */
    @SuppressWarnings("unchecked")
    private Object getWorkerWS(String serviceName) {
        // WS counterpart of getWorker, with the same null results.
        Map<String, Object> workers = (Map<String, Object>) dataStoreService
                .get(COMPONENT_NAME_WS, WORKS_STORE_KEY_WS);
        if (workers == null) {
            return null;
        }
        return workers.get(serviceName);
    }
}
