package com.alipay.sofa.example.mq;

import com.alipay.openmeta.client.DefaultOpenMetaClient;
import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaType;
import com.alipay.openmeta.common.SerializationType;
import com.alipay.sofa.openmeta.client.addressing.AntVIPBasedServerAddressing;
import com.alipay.sofa.sofamq.spring.SofaMQBeanProcessor;

import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.MessageConsumeContext;
import io.openmessaging.api.OnExceptionContext;
import io.openmessaging.api.SendCallback;
import io.openmessaging.api.SendResult;
import io.openmessaging.api.order.GenericMessageOrderListener;
import io.openmessaging.api.order.OrderAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.avro.reflect.ReflectData;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The messaging client in a plain Spring context: starts the name server, broker and schema registry on loopback,
 * registers the order schema, declares SofaMQBeanProcessor and the annotated OrderMessaging bean, activates the
 * consumers as the container's started-notification stage does, sends an order, a sharded note, a one-way note, an
 * asynchronous note and a half message, prints what the consumers got, and closes the context.
 */
public class MessagingExample {

    private final MessageQueueServers servers;

    private GenericApplicationContext context;

    private OrderMessaging              messaging;

    public final List<String>           sequence = new CopyOnWriteArrayList<String>();

    public MessagingExample(MessageQueueServers servers) {
        this.servers = servers;
    }

    /**
     * Creates the topics, registers Order's Avro schema under "ORDER" and refreshes the context; consumers wait for
     * activate().
     */
    public OrderMessaging refresh() throws Exception {
        for (String topic : new String[] { "ORDER", "NOTE", "NOTE_SEQUENCE" }) {
            servers.createTopic("SOFAMQ_DEFAULT_INS%" + topic);
        }
        SchemaDetail detail = new SchemaDetail();
        detail.setSerialization(SerializationType.AVRO);
        detail.setType(SchemaType.AVRO);
        detail.setContent(ReflectData.get().getSchema(Order.class).toString());
        new DefaultOpenMetaClient(new AntVIPBasedServerAddressing(MessageQueueServers.REGISTRY_URL))
            .registerSchemaIfNotExist("ORDER", detail);

        context = new GenericApplicationContext();
        context.registerBean("sofaMQBeanProcessor", SofaMQBeanProcessor.class, servers.getEndpoint(),
            MessageQueueServers.REGISTRY_URL);
        context.registerBean("orderMessaging", OrderMessaging.class);
        context.refresh();
        messaging = context.getBean(OrderMessaging.class);
        messaging.noteSequence.subscribe("NOTE_SEQUENCE", "*", new GenericMessageOrderListener<byte[]>() {
            @Override
            public Class<byte[]> payloadClass() {
                return byte[].class;
            }

            @Override
            public OrderAction consume(GenericMessage<byte[]> message, MessageConsumeContext consumeContext) {
                sequence.add(new String(message.getValue()));
                return OrderAction.Success;
            }
        });
        return messaging;
    }

    public void activate() {
        context.getBean(SofaMQBeanProcessor.class).activate();
    }

    public void close() {
        if (context != null) {
            context.close();
        }
    }

    /**
     * Sends one message of each kind and returns what the synchronous sends answered.
     */
    public SendResult[] sendAll(final List<String> asyncResults) {
        SendResult order = messaging.orderProducer.send(messaging.orderProducer.messageBuilder()
            .withValue(new Order(1, "book")).build());
        SendResult sharded = messaging.noteProducer.send(messaging.noteProducer.messageBuilder()
            .withTopic("NOTE_SEQUENCE").withValue("first".getBytes()).build(), "customer-1");
        messaging.noteProducer.send(messaging.noteProducer.messageBuilder().withTopic("NOTE_SEQUENCE")
            .withValue("second".getBytes()).build(), "customer-1");
        messaging.noteProducer.sendOneway(messaging.noteProducer.messageBuilder().withValue("oneway".getBytes())
            .build());
        messaging.noteProducer.sendAsync(messaging.noteProducer.messageBuilder().withValue("async".getBytes())
            .build(), new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                asyncResults.add(sendResult.getMessageId());
            }

            @Override
            public void onException(OnExceptionContext context) {
                asyncResults.add("failed: " + context.getException());
            }
        });
        // a half message: it is neither committed nor rolled back here, so the broker asks the checker
        messaging.noteProducer.prepare(messaging.noteProducer.messageBuilder().withValue("half".getBytes()).build());
        return new SendResult[] { order, sharded };
    }

    public static void main(String[] args) throws Exception {
        MessageQueueServers servers = new MessageQueueServers().start();
        MessagingExample example = new MessagingExample(servers);
        int status = 0;
        try {
            OrderMessaging messaging = example.refresh();
            example.activate();
            List<String> asyncResults = new CopyOnWriteArrayList<String>();
            SendResult[] results = example.sendAll(asyncResults);
            System.out.println("sent order " + results[0].getMessageId() + ", sharded note " + results[1].getMessageId());
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
            while (System.currentTimeMillis() < deadline
                   && (messaging.orders.isEmpty() || messaging.notes.size() < 3 || example.sequence.size() < 2)) {
                Thread.sleep(200);
            }
            System.out.println("orders: " + messaging.orders);
            System.out.println("notes: " + messaging.notes + ", checked: " + messaging.checkedNotes);
            System.out.println("in sequence: " + example.sequence + ", async sends: " + asyncResults);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        } finally {
            example.close();
            servers.shutdown();
        }
        // the public broker's check-back pool is shared by every broker of the process and never ends
        System.exit(status);
    }
}
