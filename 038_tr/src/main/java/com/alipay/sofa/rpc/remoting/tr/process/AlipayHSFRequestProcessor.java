/*
 * Asynchronous server handler for HSFRequest messages. When the class loads, it registers
 * AlipaySofaRpcSerialization for HSFRequest. handleRequest passes each request and the caller's
 * host to the injected HSFRequestProcessor, then sends the result through the AsyncContext unless
 * the call went onto an async chain. Requests run on a per-interface user thread pool when one
 * exists, otherwise on the shared pool fetched lazily from DataStoreService. A rejected request is
 * answered with an HSFResponse carrying error 02408.
 */
package com.alipay.sofa.rpc.remoting.tr.process;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.CustomSerializerManager;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.rpc.tr.protocol.TrCustomProcessor;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.UserThreadPool;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.tr.codec.AlipaySofaRpcSerialization;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

@Singleton
@Deprecated
public class AlipayHSFRequestProcessor extends AsyncUserProcessor<HSFRequest> implements
                                                                             TrCustomProcessor<HSFRequest> {

    static {
        // Runs once, when the class is initialised, registering the serializer under the
        // HSFRequest class name.
        AlipaySofaRpcSerialization rpcSerialization = new AlipaySofaRpcSerialization();
        CustomSerializerManager.registerCustomSerializer(HSFRequest.class.getName(),
            rpcSerialization);
    }

    private static final Log LOGGER = LogFactory.getLog(AlipayHSFRequestProcessor.class);

    @Inject
    private HSFRequestProcessor hsfRequestProcessor;
    @Inject
    private DataStoreService    dataStoreService;

    /**
     * getExecutor fills this lazily; volatile makes the assigned pool visible to other request
     * threads.
     */
    private volatile ExecutorService executorService;

    /**
     * 自己指定线程池。<br>
     * 可以重载{@link #getExecutorSelector()}方法来自定义线程池
     */
    public AlipayHSFRequestProcessor() {
        // getExecutorSelector only exposes this selector while UserThreadPool reports a user
        // thread pool.
        setExecutorSelector(new UserThreadPoolSelector());
    }

    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, HSFRequest request) {
        RpcInvokeContext context = RpcInvokeContext.getContext();
        try {
            // Stores the async context in the invoke context so code called from handleRequest0
            // can reach it. The finally block removes it and drops the context, so a later request
            // on this thread does not see it.
            context.put("ctx_async_context", asyncCtx);
            String remoteAddress = bizCtx.getRemoteHost();
            Object response = hsfRequestProcessor.handleRequest0(request, remoteAddress);

            // 看下是否异步链路了，如果异步了就不发了
            Boolean asyncChain = (Boolean) context.remove("rpc_async_chain");
            if (asyncChain == null || !asyncChain) { // 不需要异步
                asyncCtx.sendResponse(response);
            }
        } finally {
            context.remove("ctx_async_context");
            RpcInvokeContext.removeContext();
        }
    }

    @Override
    public Object onRejectedExecutionException(HSFRequest request) {
        HSFResponse sofaResponse = new HSFResponse();
        sofaResponse.setErrorMsg(LogCodes.getLog("02408"));
        LOGGER.e(null, "02408");
        return sofaResponse;
    }

    @Override
    public ExecutorService getExecutor() {
        if (executorService == null) {
            // The lookup is keyed by the provider server's component name and _threadpool, then
            // cast to ThreadPoolExecutor. A null result is not cached, so the next call looks it
            // up again.
            executorService = (ThreadPoolExecutor) dataStoreService.get(NIOProviderServer.COMPONENT_NAME,
                "_threadpool");
        }
        return executorService;
    }

    @Override
    public String interest() {
        return HSFRequest.class.getName();
    }

    @Override
    public UserProcessor.ExecutorSelector getExecutorSelector() {
        // When no user thread pool exists, returns null instead of the selector installed by the
        // constructor.
        return UserThreadPool.hasUserThread() ? executorSelector : null;
    }

    /**
     * 线程池的选择器。
     * <ol>
     *     <li>首先选接口对应的，线程池</li>
     *     <li>找不到就用公用的线程池</li>
     * </ol>
     */
    public class UserThreadPoolSelector implements UserProcessor.ExecutorSelector {
        @Override
        public Executor select(String requestClass, Object requestHeader) {
            final Map<String, String> headerMap = (Map<String, String>) requestHeader;
            try {
                // The service header takes precedence, and sofa_head_target_service is the
                // fallback. For example, a header with service set to com.x.Foo and no pool
                // registered for it ends at getExecutor's shared pool.
                String interfaceId = headerMap.get("service");
                if (interfaceId == null) {
                    interfaceId = headerMap.get("sofa_head_target_service");
                }
                if (interfaceId != null) {
                    UserThreadPool userThreadPool = UserThreadPool.getUserThread(interfaceId);
                    if (userThreadPool != null) {
                        Executor executor = userThreadPool.getExecutor();
                        if (executor != null) {
                            return executor;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception thrown while picking a pool, such as one from a null header map, is
                // logged as 01401 and falls through to the shared pool.
                LOGGER.w(null, "01401", new Object[] { e.getMessage() });
            }
            return getExecutor();
        }
    }
}
