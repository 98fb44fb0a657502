package com.alipay.sofa.example.mq;

import com.alipay.sofa.sofamq.api.Messaging;
import com.alipay.sofa.sofamq.api.MessageConsumer;
import com.alipay.sofa.sofamq.api.MessageProducer;
import com.alipay.sofa.sofamq.api.OrderConsumer;
import com.alipay.sofa.sofamq.api.Producer;
import com.alipay.sofa.sofamq.api.TransactionChecker;

import io.openmessaging.api.Action;
import io.openmessaging.api.AsyncConsumeContext;
import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.transaction.TransactionStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An application bean with annotated producers and consumers: orders go as Avro POJOs to "ORDER" and are read by a
 * plain consumer method; notes go as bytes to "NOTE", read by an asynchronous consumer method, and their half
 * messages are committed by the transaction checker; the ordered consumer field is subscribed by the application.
 */
@Messaging
public class OrderMessaging {

    @MessageProducer(group = "GID_ORDER", topic = "ORDER", payload = Order.class)
    public Producer<Order>        orderProducer;

    @MessageProducer(group = "GID_ORDER", topic = "NOTE", payload = byte[].class)
    public Producer<byte[]>       noteProducer;

    @MessageConsumer(group = "GID_NOTE_SEQUENCE", orderly = true)
    public OrderConsumer          noteSequence;

    public final List<Order>      orders       = new CopyOnWriteArrayList<Order>();

    public final List<String>     notes        = new CopyOnWriteArrayList<String>();

    public final List<String>     checkedNotes = new CopyOnWriteArrayList<String>();

    @MessageConsumer(group = "GID_ORDER_READER", topic = "ORDER")
    public void onOrder(Order order) {
        orders.add(order);
    }

    @MessageConsumer(group = "GID_NOTE_READER", topic = "NOTE")
    public void onNote(byte[] note, AsyncConsumeContext context) {
        notes.add(new String(note));
        context.commit(Action.CommitMessage);
    }

    @TransactionChecker(topic = "NOTE", payload = byte[].class)
    public TransactionStatus checkNote(GenericMessage message) {
        checkedNotes.add(new String((byte[]) message.getValue()));
        return TransactionStatus.CommitTransaction;
    }
}
