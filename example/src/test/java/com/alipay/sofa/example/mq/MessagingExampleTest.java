/*
 * Starts local broker servers, builds the example on them, and sends two messages whose results
 * need message ids, plus the other kinds. It checks that nothing is delivered before activate,
 * then polls until every expected delivery has arrived. Finally it checks that a producer refuses
 * to send after close; the servers are shut down in finally.
 */
package com.alipay.sofa.example.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.openmessaging.api.SendResult;
import io.openmessaging.api.exception.OMSRuntimeException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Annotated producers send through the broker and annotated consumers receive once activated; the context's
 * close stops them.
 */
public class MessagingExampleTest {

    /**
     * The 120 s JUnit timeout bounds the whole test, including the 60 s poll in await.
     */
    @Test(timeout = 120000)
    public void annotatedProducersSendAndConsumersReceiveAfterActivate() throws Exception {
        MessageQueueServers servers = new MessageQueueServers().start();
        MessagingExample example = new MessagingExample(servers);
        try {
            final OrderMessaging messaging = example.refresh();
            final List<String> asyncResults = new CopyOnWriteArrayList<String>();
            SendResult[] results = example.sendAll(asyncResults);
            assertNotNull(results[0].getMessageId());
            assertNotNull(results[1].getMessageId());

            // One second gives the broker time to deliver, so empty lists then show that consumers
            // hold back until activate.
            Thread.sleep(1000);
            assertTrue("no delivery before activate", messaging.orders.isEmpty() && messaging.notes.isEmpty());

            example.activate();
            final List<String> sequence = example.sequence;
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Expected counts: one order, three notes (oneway, async, half), two sequence
                    // entries and one async send callback result.
                    return messaging.orders.size() == 1 && messaging.notes.size() == 3 && sequence.size() == 2
                           && asyncResults.size() == 1;
                }
            });
            assertEquals("book", messaging.orders.get(0).item);
            assertEquals(1L, messaging.orders.get(0).id);
            assertTrue(messaging.notes.containsAll(Arrays.asList("oneway", "async", "half")));
            // Only the half message goes through the transaction checker.
            assertEquals(Arrays.asList("half"), messaging.checkedNotes);
            assertEquals(Arrays.asList("first", "second"), sequence);
            // A callback result starting with "failed" counts as an error; the result text is used
            // as the assertion message.
            assertTrue(asyncResults.get(0), !asyncResults.get(0).startsWith("failed"));

            example.close();
            try {
                // After close, any send must throw OMSRuntimeException; returning normally fails
                // the test.
                messaging.noteProducer.send(messaging.noteProducer.messageBuilder().withValue("late".getBytes())
                    .build());
                fail("producers stop with the context");
            } catch (OMSRuntimeException expected) {
            }
        } finally {
            servers.shutdown();
        }
    }

    /**
     * Polls the condition every 200 ms and fails once 60 s have passed since the call; an
     * exception thrown by the condition propagates.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(200);
        }
    }
}
