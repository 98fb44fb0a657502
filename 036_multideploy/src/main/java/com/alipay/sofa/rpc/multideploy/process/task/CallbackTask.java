/*
 * Runs an asynchronous in-JVM call on a worker thread and delivers the outcome to a response
 * callback. The constructor runs on the submitting thread and captures the log context, the
 * callback from RpcCallbackContext and the creation time. call later checks whether the timeout
 * has already passed, invokes the target through
 * AlipaySofaServiceProxy.doInvokeJVMBindingInternal, picks a callback and dispatches to one of
 * three callback interfaces. A failure goes to the callback and is then rethrown, so the Future
 * from the pool also completes exceptionally.
 */
package com.alipay.sofa.rpc.multideploy.process.task;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.sofa.rpc.api.callback.RpcCallbackContext;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.invoke.SofaResponseCallback;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.multideploy.process.AlipaySofaServiceProxy;
import com.alipay.sofa.rpc.multideploy.process.utils.ProcessUtils;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaTrResponseCallback;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.taobao.hsf.domain.HSFRequest;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class CallbackTask implements Callable {
    private final   Method                            targetMethod;
    private final   Object[]                          targetArguments;
    private final   ServiceMetadata                   serviceConsumerMetadata;
    private final   AlipaySofaServiceProxy            abstractServiceProxy;
    private final   String                            method;
    private final   AsyncMethodSpecial                asyncallMethod;
    private final   AbstractLogContext                parentLogContext;
    private final   Object                            userCallback;
    private final   long                              timeout;
    private final   long                              createTime;
    private final   SofaRequest                       sofaRequest;

    public CallbackTask(Method targetMethod, Object[] targetArguments,
                        ServiceMetadata serviceConsumerMetadata, AlipaySofaServiceProxy abstractServiceProxy,
                        String method, AsyncMethodSpecial asyncallMethod, SofaRequest sofaRequest, long timeout) {
        this.targetMethod = targetMethod;
        this.targetArguments = targetArguments;
        this.serviceConsumerMetadata=serviceConsumerMetadata;
        this.abstractServiceProxy = abstractServiceProxy;
        this.method=method;
        this.asyncallMethod=asyncallMethod;
        // Read here, on the submitting thread, because call runs on a pool thread; the captured
        // values are passed to doInvokeJVMBindingInternal and used as the callback.
        this.parentLogContext=AbstractLogContext.get();
        this.userCallback= RpcCallbackContext.getSofaResponseCallback();
        this.timeout = timeout;
        this.sofaRequest = sofaRequest;
        // Marks the start of the timeout window, so time spent waiting in the pool queue counts
        // against the timeout.
        this.createTime=System.currentTimeMillis();
    }

    @Override
    public Object call() throws Exception {
        Object result = null;
        Object error = null;
        try {

            // Example: with a 3000 ms timeout, a task created at t and started at t+3500 gives
            // 3500 > 3000, so the target is never invoked and the callback receives a
            // SofaTimeOutException. A timeout of 0 or less, or openCheckTimeOut being false,
            // disables this check.
            if (abstractServiceProxy.openCheckTimeOut && timeout > 0 && (System.currentTimeMillis() - createTime) > timeout) {                                                                                                                                                             // 如果调用前已经超时则不再继续执行
                error = new SofaTimeOutException(ProcessUtils.createErrorMsg(targetMethod, targetArguments));
            } else {
                result = abstractServiceProxy.doInvokeJVMBindingInternal(targetMethod, targetArguments, parentLogContext);
            }
        } catch (Throwable e) {
            // Every Throwable, Errors included, is wrapped in a new Exception, so callbacks see
            // the original failure as its cause.
            error = new Exception(e);
        }
        Object realCallback;
        // A callback captured from the caller takes precedence over the handler configured in the
        // consumer metadata.
        if (this.userCallback == null) {
            realCallback = this.serviceConsumerMetadata.getCallbackHandler();
        } else {
            realCallback = this.userCallback;
        }
        if (realCallback instanceof SofaResponseCallback) {
            SofaResponseCallback callback = (SofaResponseCallback) realCallback;
            if (error != null) {
                callback.onAppException((Throwable) error, this.method, this.sofaRequest);
            } else {
                callback.onAppResponse(result, this.method, this.sofaRequest);
            }
        } else if (realCallback instanceof com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback ) {
            com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback callback = (com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback) realCallback;
            if (error != null) {
                callback.onAppException((Throwable) error, this.method);
            } else {
                callback.onAppResponse(result, this.method);
            }
        } else if (realCallback instanceof SofaTrResponseCallback) {
            SofaTrResponseCallback trCallback = (SofaTrResponseCallback) realCallback;
            HSFRequest request = createRequest(this.targetMethod, this.targetArguments);
            // This branch requires the async method description to be an AlipayAsyncMethodSpecial;
            // any other type fails the cast with a ClassCastException that propagates out of call.
            AlipayAsyncMethodSpecial alipayAsyncMethod = (AlipayAsyncMethodSpecial) this.asyncallMethod;
            request.setNeedReliableCallback(alipayAsyncMethod.isReliableCallback());
            if (error != null) {
                trCallback.onAppException((Throwable) error, this.method, request);
            } else {
                trCallback.onAppResponse(result, this.method, request);
            }
        }

        // The error is rethrown after the callback so the task's Future also carries the failure;
        // sneakyThrow avoids wrapping it a second time.
        if (error != null) {
            throw sneakyThrow((Throwable) error);
        }
        return result;
    }

    private HSFRequest createRequest(Method lMethod, Object[] lArgs) {
        SofaHSFRequest request = new SofaHSFRequest();

        SofaServiceMetadata sofaMetadata = null;
        // The reliable group id is set only for SofaServiceMetadata with a non-empty id; any other
        // metadata produces a request without a group.
        if (this.serviceConsumerMetadata instanceof SofaServiceMetadata) {
            sofaMetadata = (SofaServiceMetadata) this.serviceConsumerMetadata;
            String groupId = sofaMetadata.getReliableGroupId();
            if (groupId != null && !groupId.isEmpty()) {
                request.setGroupId(groupId);
            }
        }
        request.setTargetServiceUniqueName(this.serviceConsumerMetadata.getUniqueName());
        request.setMethodName(lMethod.getName());
        request.setMethodArgSigs(createParamSignature(lMethod.getParameterTypes()));
        request.setMethodArgs(lArgs);
        request.setMethod(lMethod);

        return request;
    }

    private String[] createParamSignature(final Class<?>[] args) {
        if (args == null || args.length == 0) {
            return new String[]{};
        }
        // Uses Class.getName, so int gives "int", String gives "java.lang.String" and String[]
        // gives "[Ljava.lang.String;".
        String[] paramSig = new String[args.length];
        for (int x = 0; x < args.length; x++) {
            paramSig[x] = args[x].getName();
        }
        return paramSig;
    }

    /**
     * 不做包装地抛出任意Throwable
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked at run time, so a checked exception leaves without
        // wrapping. The RuntimeException return type only lets callers write throw, so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
