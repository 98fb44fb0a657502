/*
 * Each of the two tests starts its own broker servers and shuts them down in finally. The first
 * builds an access point for the driver named "sofamq" and subscribes a push consumer and an
 * ordered consumer before any producer sends. It then sends three transactional messages, whose
 * executers return commit, rollback or unknown, and three ordered messages on one sharding key,
 * and polls until both lists are filled. The second sends through an acvip endpoint, resolved from
 * an antvip system property, to a consumer whose instanceId is set directly. group builds the
 * Properties each create call needs, and executer returns a fixed status.
 */
package com.alipay.sofa.example.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import io.openmessaging.api.Action;
import io.openmessaging.api.ConsumeContext;
import io.openmessaging.api.Consumer;
import io.openmessaging.api.Message;
import io.openmessaging.api.MessageListener;
import io.openmessaging.api.MessagingAccessPoint;
import io.openmessaging.api.OMS;
import io.openmessaging.api.Producer;
import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.order.ConsumeOrderContext;
import io.openmessaging.api.order.MessageOrderListener;
import io.openmessaging.api.order.OrderAction;
import io.openmessaging.api.order.OrderConsumer;
import io.openmessaging.api.order.OrderProducer;
import io.openmessaging.api.transaction.LocalTransactionChecker;
import io.openmessaging.api.transaction.LocalTransactionExecuter;
import io.openmessaging.api.transaction.TransactionProducer;
import io.openmessaging.api.transaction.TransactionStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The "sofamq" driver loaded by name gives a push consumer, an ordered consumer and a transaction producer whose
 * executer and checker decide the half messages.
 */
public class OmsDriverTest {

    @Test(timeout = 120000)
    public void driverProducersAndConsumersWorkThroughTheBroker() throws Exception {
        MessageQueueServers servers = new MessageQueueServers().start();
        // The topics are created under the default instance prefix before %, while the clients
        // below use the bare names OMS_TX and OMS_ORDER.
        servers.createTopic("SOFAMQ_DEFAULT_INS%OMS_TX");
        servers.createTopic("SOFAMQ_DEFAULT_INS%OMS_ORDER");
        MessagingAccessPoint accessPoint = OMS.builder().driver("sofamq").endpoint(servers.getEndpoint()).build();
        // Thread-safe lists, because listeners add to them on consumer threads while the test
        // thread reads them.
        final List<String> received = new CopyOnWriteArrayList<String>();
        final List<String> ordered = new CopyOnWriteArrayList<String>();
        Consumer consumer = accessPoint.createConsumer(group("GID_OMS_PUSH"));
        OrderConsumer orderConsumer = accessPoint.createOrderedConsumer(group("GID_OMS_ORDER"));
        TransactionProducer transactionProducer = accessPoint.createTransactionProducer(group("GID_OMS_TX"));
        OrderProducer orderProducer = accessPoint.createOrderProducer(group("GID_OMS_SEQ"));
        try {
            consumer.subscribe("OMS_TX", "*", new MessageListener() {
                @Override
                public Action consume(Message message, ConsumeContext context) {
                    received.add(new String(message.getBody()));
                    return Action.CommitMessage;
                }
            });
            orderConsumer.subscribe("OMS_ORDER", "*", new MessageOrderListener() {
                @Override
                public OrderAction consume(Message message, ConsumeOrderContext context) {
                    ordered.add(new String(message.getBody()));
                    return OrderAction.Success;
                }
            });
            // Consumers start before any send, so their subscriptions exist when messages arrive.
            consumer.start();
            orderConsumer.start();

            // Registered before start. It commits a half message only if its body is "checked" and
            // rolls back any other, so it settles the Unknow send below.
            transactionProducer.registerLocalTransactionChecker("OMS_TX", new LocalTransactionChecker() {
                @Override
                public TransactionStatus check(Message msg) {
                    return "checked".equals(new String(msg.getBody())) ? TransactionStatus.CommitTransaction
                        : TransactionStatus.RollbackTransaction;
                }
            });
            transactionProducer.start();
            // The executer returns commit at once, so "committed" is delivered; the third
            // argument, passed to the executer, is null.
            transactionProducer.send(new Message("OMS_TX", "", "committed".getBytes()), executer(TransactionStatus.CommitTransaction), null);
            try {
                // A rollback from the executer must surface as OMSRuntimeException from send, and
                // the message must never reach the consumer.
                transactionProducer.send(new Message("OMS_TX", "", "rolled back".getBytes()), executer(TransactionStatus.RollbackTransaction), null);
                fail("a rolled back transaction is reported");
            } catch (OMSRuntimeException expected) {
            }
            // Unknow leaves the half message open until the checker commits it; it becomes the
            // second body in received.
            transactionProducer.send(new Message("OMS_TX", "", "checked".getBytes()), executer(TransactionStatus.Unknow), null);

            orderProducer.start();
            for (String text : new String[] { "1", "2", "3" }) {
                // All three share the sharding key "order-7", so the ordered consumer must see
                // them as 1, 2, 3.
                orderProducer.send(new Message("OMS_ORDER", "", text.getBytes()), "order-7");
            }

            long deadline = System.currentTimeMillis() + 60000;
            // Waits for two transactional and three ordered bodies, or for 60 s; the loop itself
            // never fails, and the asserts below decide the result.
            while ((received.size() < 2 || ordered.size() < 3) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            // The extra 500 ms gives a late wrong delivery, such as the rolled-back body, time to
            // arrive before the exact count of 2 is checked.
            Thread.sleep(500);
            assertEquals(2, received.size());
            assertFalse(received.contains("rolled back"));
            assertEquals(Arrays.asList("1", "2", "3"), ordered);
        } finally {
            // Producers and consumers are shut down before the servers, which go last.
            orderProducer.shutdown();
            transactionProducer.shutdown();
            consumer.shutdown();
            orderConsumer.shutdown();
            servers.shutdown();
        }
    }

    /**
     * A producer on an "acvip://.../INSX-SOFAMQ" endpoint sends under instance INSX, where a consumer of that
     * instance receives the message.
     */
    @Test(timeout = 120000)
    public void anAcvipEndpointNamesTheInstance() throws Exception {
        MessageQueueServers servers = new MessageQueueServers().start();
        servers.createTopic("INSX%OMS_INS");
        // Maps the name INSX-SOFAMQ to the broker's name server address; the producer's acvip
        // endpoint below uses that name.
        System.setProperty("antvip.INSX-SOFAMQ", servers.getNamesrvAddr());
        MessagingAccessPoint accessPoint = OMS.builder().driver("sofamq").endpoint(servers.getEndpoint()).build();
        Properties producerProperties = group("GID_OMS_INS_P");
        // Set on this producer only: its acvip endpoint names INSX-SOFAMQ, which the property
        // above resolves.
        producerProperties.setProperty("endpoint", "acvip://127.0.0.1/INSX-SOFAMQ");
        Properties consumerProperties = group("GID_OMS_INS_C");
        // The consumer gets instance INSX directly, matching the INSX%OMS_INS topic created above.
        consumerProperties.setProperty("instanceId", "INSX");
        Producer producer = accessPoint.createProducer(producerProperties);
        Consumer consumer = accessPoint.createConsumer(consumerProperties);
        final List<String> received = new CopyOnWriteArrayList<String>();
        try {
            consumer.subscribe("OMS_INS", "*", new MessageListener() {
                @Override
                public Action consume(Message message, ConsumeContext context) {
                    received.add(new String(message.getBody()));
                    return Action.CommitMessage;
                }
            });
            consumer.start();
            producer.start();
            producer.send(new Message("OMS_INS", "", "to INSX".getBytes()));
            long deadline = System.currentTimeMillis() + 60000;
            // Polls until the first body arrives or 60 s pass; the exact list assert then also
            // fails on an extra delivery that arrived in the same window.
            while (received.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(Arrays.asList("to INSX"), received);
        } finally {
            producer.shutdown();
            consumer.shutdown();
            servers.shutdown();
        }
    }

    /**
     * A new Properties for each create call, holding only groupId; callers add their own keys to
     * it.
     */
    private static Properties group(String groupId) {
        Properties properties = new Properties();
        properties.setProperty("groupId", groupId);
        return properties;
    }

    /**
     * The executer ignores the message and the argument and returns the given status at once.
     */
    private static LocalTransactionExecuter executer(final TransactionStatus status) {
        return new LocalTransactionExecuter() {
            @Override
            public TransactionStatus execute(Message msg, Object arg) {
                return status;
            }
        };
    }
}
