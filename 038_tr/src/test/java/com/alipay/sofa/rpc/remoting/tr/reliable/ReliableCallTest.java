/*
 * Drives a reliable, sync-tx call through the TR protocol service and checks, through a shared
 * event queue, that the consumer's transaction check comes before the provider serves the call.
 * The provider is registered on the NIO server from the TR module. Every process hook is then told
 * of the provider and of the consumer, which carries a reliable sync-tx special for record and a
 * callback that answers COMMITED. The request goes out through the DEFAULT protocol service with
 * invoke context order-7, inside a client-send trace. The queue must yield the check event first
 * and the served event second.
 */
package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.process.ProcessHookService;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.module.AlipayTrProtocolModule;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaReliableContext;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaSyncTxCallback;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import org.junit.Test;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * A reliable TR call with the sync-tx callback goes through the message queue: the consumer's
 * transaction check is asked with the call's context, then the provider serves the call.
 */
public class ReliableCallTest {

    public interface Ledger {
        void record(String entry);
    }

    /**
     * Shared by LedgerImpl and the sync-tx callback, so the order of entries is the order of
     * events the test asserts; capacity 4 holds the two expected events, and add throws
     * IllegalStateException when the queue is full.
     */
    static final BlockingQueue<String> EVENTS = new ArrayBlockingQueue<String>(4);

    public static class LedgerImpl implements Ledger {
        @Override
        public void record(String entry) {
            // With argument tx-1 this yields "served tx-1", the second event asserted.
            EVENTS.add("served " + entry);
        }
    }

    @Test
    public void reliableCallIsCheckedThenServed() throws Exception {
        Injector injector = Guice.createInjector(new AlipayTrProtocolModule());
        // All ProcessHookService bindings the module contributes to the set are fetched as one
        // Set.
        Set<ProcessHookService> hooks = injector.getInstance(Key
            .get(new TypeLiteral<Set<ProcessHookService>>() {
            }));
        SofaServiceMetadata provider = metadata();
        provider.setTarget(new LedgerImpl());
        injector.getInstance(NIOProviderServer.class).registerProvider(provider);
        SofaServiceMetadata consumer = metadata();
        AlipayAsyncMethodSpecial method = new AlipayAsyncMethodSpecial();
        method.setName("record");
        method.setType("reliable");
        method.setSyncTx(true);
        consumer.addMethodSpecial(method);
        consumer.setSynTxHandler(new SofaSyncTxCallback() {
            @Override
            public TxStatus getTransactionStatus(Object ctxObject, String txId) {
                // Given context order-7 and txId record, this adds "checked order-7 record", the
                // first event asserted.
                EVENTS.add("checked " + ctxObject + " " + txId);
                return TxStatus.COMMITED;
            }
        });
        // Each hook sees the provider before the consumer.
        for (ProcessHookService hook : hooks) {
            hook.afterProvide(provider);
            hook.afterConsume(consumer);
        }

        SofaRequest request = new SofaRequest();
        request.setMethod(Ledger.class.getMethod("record", String.class));
        request.setMethodName("record");
        request.setMethodArgs(new Object[] { "tx-1" });
        request.setMethodArgSigs(new String[] { String.class.getName() });
        // Consumer and provider come from the same metadata(), so this names the provider
        // registered above.
        request.setTargetServiceUniqueName(consumer.getUniqueName());
        // The context set here is what the assertion expects the callback to receive as ctxObject.
        SofaReliableContext.setInvokeContext("order-7");
        // the call goes out inside the caller's trace
        TracerFactory.getRpcTracer().clientSend();
        injector.getInstance(Key.get(new TypeLiteral<Map<String, RPCProtocolService>>() {
        })).get("DEFAULT").invoke(request, consumer, new RpcUrl("127.0.0.1:12200"), null, null);

        // poll waits up to five seconds and returns null on timeout, which then fails the equality
        // check.
        assertEquals("checked order-7 record", EVENTS.poll(5, TimeUnit.SECONDS));
        assertEquals("served tx-1", EVENTS.poll(5, TimeUnit.SECONDS));
    }

    private static SofaServiceMetadata metadata() {
        SofaServiceMetadata metadata = new SofaServiceMetadata();
        metadata.setAppName("reliableApp");
        metadata.setInterfaceName(Ledger.class.getName());
        metadata.setIfClazz(Ledger.class);
        return metadata;
    }
}
