/*
 * Asynchronous server handler for SofaHSFRequest messages. At class load it registers
 * AlipaySofaRpcSerialization for both SofaHSFRequest and HSFResponse. handleRequest marks the
 * request as an old Sofa request in the invoke context and passes it, with both contexts, to the
 * injected SofaHSFRequestProcessor; this class sends no response itself. Executor choice and the
 * 02408 rejection reply follow the same pattern as AlipayHSFRequestProcessor.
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
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.taobao.hsf.domain.HSFResponse;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

@Singleton
public class AlipayTrProcessor extends AsyncUserProcessor<SofaHSFRequest> implements TrCustomProcessor<SofaHSFRequest> {

    static {
        // One serializer instance serves both class names, and it is registered once per class
        // initialisation.
        AlipaySofaRpcSerialization rpcSerialization = new AlipaySofaRpcSerialization();
        CustomSerializerManager.registerCustomSerializer(SofaHSFRequest.class.getName(),
                rpcSerialization);
        CustomSerializerManager.registerCustomSerializer(HSFResponse.class.getName(),
                rpcSerialization);
    }

    private static final Log LOGGER = LogFactory.getLog(AlipayTrProcessor.class);

    @Inject
    private SofaHSFRequestProcessor sofaHSFRequestProcessor;
    @Inject
    private DataStoreService dataStoreService;

    /**
     * getExecutor caches the shared pool here lazily; volatile makes the assignment visible across
     * request threads.
     */
    private volatile ExecutorService executorService;

    /**
     * 自己指定线程池。<br>
     * 可以重载{@link #getExecutorSelector()}方法来自定义线程池
     */
    public AlipayTrProcessor() {
        setExecutorSelector(new UserThreadPoolSelector());
    }

    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, SofaHSFRequest request) {

        RpcInvokeContext context = RpcInvokeContext.getContext();
        try {
            context.put("ctx_async_context", asyncCtx);
            // old_sofa_req tells code run by the delegate that this request arrived as a
            // SofaHSFRequest.
            context.put("old_sofa_req", true);
            sofaHSFRequestProcessor.handleRequest(bizCtx, asyncCtx, request);
        } finally {
            // Both keys are removed and the context is dropped even if the delegate throws, so a
            // later request on this thread starts without them.
            context.remove("ctx_async_context");
            context.remove("old_sofa_req");
            RpcInvokeContext.removeContext();
        }
    }

    @Override
    public ExecutorService getExecutor() {
        if (executorService == null) {
            // A null lookup result is not cached, so the lookup repeats on the next call. A
            // non-ThreadPoolExecutor value fails the cast.
            executorService = (ThreadPoolExecutor) dataStoreService.get(NIOProviderServer.COMPONENT_NAME, "_threadpool");
        }
        return executorService;
    }

    @Override
    public Object onRejectedExecutionException(SofaHSFRequest request) {
        // Instead of processing, answers with an HSFResponse whose error message is the text for
        // log code 02408.
        HSFResponse sofaResponse = new HSFResponse();
        sofaResponse.setErrorMsg(LogCodes.getLog("02408"));
        LOGGER.e(null, "02408");
        return sofaResponse;
    }

    @Override
    public String interest() {
        return SofaHSFRequest.class.getName();
    }

    @Override
    public UserProcessor.ExecutorSelector getExecutorSelector() {
        // The selector is offered only while UserThreadPool has a user thread pool; otherwise this
        // returns null.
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
                // The service header is tried before sofa_head_target_service. A pool registered
                // for that interface with a non-null executor wins; anything else falls to the
                // shared pool.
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
                // An exception while choosing, for instance from a null header map, is logged as
                // 01401 before the fallback.
                LOGGER.w(null, "01401", new Object[] { e.getMessage() });
            }
            return getExecutor();
        }
    }
}
