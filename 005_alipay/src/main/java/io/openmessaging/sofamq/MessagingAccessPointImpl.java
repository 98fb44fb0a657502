/*
 * Lets the messaging API build this client's producers and consumers. Each create method merges
 * the access point's attributes with the caller's properties and passes the merged copy to the
 * matching implementation. Plain and order producers are both SofaMQProducer. Transaction
 * producers are TransactionProducerImpl, with or without a checker. Pull and batch consumers are
 * refused with OMSUnsupportException.
 */
package io.openmessaging.sofamq;

import com.alipay.sofa.sofamq.client.ConsumerImpl;
import com.alipay.sofa.sofamq.client.OrderConsumerImpl;
import com.alipay.sofa.sofamq.client.TransactionProducerImpl;
import com.alipay.sofa.sofamq.spring.SofaMQProducer;

import io.openmessaging.api.Consumer;
import io.openmessaging.api.MessagingAccessPoint;
import io.openmessaging.api.OMSResponseStatus;
import io.openmessaging.api.Producer;
import io.openmessaging.api.PullConsumer;
import io.openmessaging.api.batch.BatchConsumer;
import io.openmessaging.api.exception.OMSUnsupportException;
import io.openmessaging.api.order.OrderConsumer;
import io.openmessaging.api.order.OrderProducer;
import io.openmessaging.api.transaction.LocalTransactionChecker;
import io.openmessaging.api.transaction.TransactionProducer;

import java.util.Properties;

/**
 * The "sofamq" driver, which OMS.builder().driver("sofamq") loads by name. Each producer or consumer gets the access
 * point's attributes (endpoint, schemaRegistryUrl, credentials) under its own properties.
 */
public class MessagingAccessPointImpl implements MessagingAccessPoint {

    /**
     * Kept by reference, so later changes to the Properties passed in show up in attributes() and
     * in anything created afterwards.
     */
    private final Properties attributes;

    public MessagingAccessPointImpl(Properties attributes) {
        this.attributes = attributes;
    }

    @Override
    public String version() {
        return "2.2.1";
    }

    @Override
    public Properties attributes() {
        return attributes;
    }

    @Override
    public Producer createProducer(Properties properties) {
        return new SofaMQProducer(merge(properties));
    }

    @Override
    public OrderProducer createOrderProducer(Properties properties) {
        // The same class serves here because SofaMQProducer implements both Producer and
        // OrderProducer.
        return new SofaMQProducer(merge(properties));
    }

    @Override
    public TransactionProducer createTransactionProducer(Properties properties, LocalTransactionChecker checker) {
        // The checker is passed to the producer as given.
        return new TransactionProducerImpl(merge(properties), checker);
    }

    @Override
    public TransactionProducer createTransactionProducer(Properties properties) {
        return new TransactionProducerImpl(merge(properties));
    }

    @Override
    public Consumer createConsumer(Properties properties) {
        return new ConsumerImpl(merge(properties));
    }

    @Override
    public PullConsumer createPullConsumer(Properties properties) {
        throw new OMSUnsupportException(OMSResponseStatus.STATUS_1101.getStatusCode(), "pull consumer is not supported");
    }

    @Override
    public BatchConsumer createBatchConsumer(Properties properties) {
        throw new OMSUnsupportException(OMSResponseStatus.STATUS_1101.getStatusCode(), "batch consumer is not supported");
    }

    @Override
    public OrderConsumer createOrderedConsumer(Properties properties) {
        return new OrderConsumerImpl(merge(properties));
    }

    /**
     * A fresh Properties is built on each call, so neither input is changed. Caller entries are
     * added last and win on a clash: endpoint=a in the attributes and endpoint=b in the properties
     * gives b. putAll copies only entries stored directly in each table, not defaults chained
     * behind a Properties.
     */
    private Properties merge(Properties properties) {
        Properties merged = new Properties();
        merged.putAll(attributes);
        merged.putAll(properties);
        return merged;
    }
}
