/*
 * Hands out Producer views backed by one SofaMQProducer per group, which is created, started and
 * cached on the first request for that group. Transaction checkers are kept by topic and attached
 * to every producer, whether it already exists or is created later, so getProducer and
 * registerTransactionChecker can be called in either order. Both of those methods hold the manager
 * lock, so a checker and a new producer cannot miss each other. stop0 shuts down every cached
 * producer.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.MessageProducer;
import com.alipay.sofa.sofamq.api.Producer;
import com.alipay.sofa.sofamq.api.TransactionChecker;

import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.transaction.GenericLocalTransactionChecker;
import io.openmessaging.api.transaction.TransactionStatus;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProducerManager extends AbstractComponent {

    /**
     * Group id to its single producer; the topic and payload of later requests for the group only
     * shape the returned view, never the producer.
     */
    private ConcurrentMap<String, SofaMQProducer>                  producers = new ConcurrentHashMap<String, SofaMQProducer>();

    /**
     * Topic to checker; a second registration for the same topic replaces the first in this map.
     */
    private ConcurrentMap<String, GenericLocalTransactionChecker> checkers = new ConcurrentHashMap<>();

    private String                                                endpoint;

    private String schemaRegistryUrl;

    public ProducerManager(String endpoint, String schemaRegistryUrl) {
        this.endpoint = endpoint;
        this.schemaRegistryUrl = schemaRegistryUrl;
    }

    /**
     * Each call returns a new ProducerImpl, even for a known group, using the declared topic and
     * the first payload class, so an empty payload array fails with
     * ArrayIndexOutOfBoundsException. For example, declarations with group g and topics a and b
     * share one producer but get views bound to a and b.
     */
    public synchronized Producer getProducer(MessageProducer messageProducer) {
        if (producers.containsKey(messageProducer.group())) {
            return new ProducerImpl(producers.get(messageProducer.group()),
                messageProducer.topic(), messageProducer.payload()[0]);
        } else {
            Properties properties = new Properties();
            // Properties rejects null values, so a null endpoint, schema registry URL or group
            // here throws NullPointerException.
            properties.setProperty("endpoint", endpoint);
            properties.setProperty("schemaRegistryUrl", schemaRegistryUrl);
            properties.setProperty("groupId", messageProducer.group());

            SofaMQProducer producer = newProducer(properties);
            // Started on creation because start0 does nothing. The manager itself is marked running here, so
            // that stop() on context close shuts the producers down.
            start();
            producer.start();
            // Cached only after start returns, so if start throws no entry is left and the next
            // request for the group builds a new producer.
            producers.put(messageProducer.group(), producer);

            //register transaction checkers
            for (Map.Entry<String, GenericLocalTransactionChecker> entry: checkers.entrySet()){
                String topic = entry.getKey();
                GenericLocalTransactionChecker checker = entry.getValue();
                producer.registerGenericLocalTransactionChecker(topic, checker);
            }

            return new ProducerImpl(producers.get(messageProducer.group()),
                messageProducer.topic(), messageProducer.payload()[0]);
        }
    }

    /**
     * Wraps the processor with the declared payload class, stores it under the topic, and attaches
     * it to producers that already exist.
     */
    public synchronized void registerTransactionChecker(TransactionChecker transactionChecker, TransactionCheckProcessor processor) {
        GenericLocalTransactionChecker checker = new GenericLocalTransactionCheckerImpl(processor, transactionChecker.payload());
        checkers.put(transactionChecker.topic(), checker);
        // producers created later pick the checker up in getProducer; existing ones register it here
        for (SofaMQProducer producer : producers.values()){
            producer.registerGenericLocalTransactionChecker(transactionChecker.topic(), checker);
        }
    }

    @Override
    protected void start0() {
    }

    /**
     * Shuts down each cached producer; the entries stay in the map.
     */
    @Override
    protected void stop0() {
        for (SofaMQProducer producer : producers.values()) {
            producer.shutdown();
        }

    }

    /**
     * Overridable factory; the properties carry the endpoint, schema registry URL and group id.
     */
    protected SofaMQProducer newProducer(Properties properties) {
        return new SofaMQProducer(properties);
    }

    /* 
        implementation of GenericLocalTransactionChecker
     */
    static class GenericLocalTransactionCheckerImpl<T> implements GenericLocalTransactionChecker<T>{

        private TransactionCheckProcessor<T> processor;

        private Class<T> clazz;

        public GenericLocalTransactionCheckerImpl(TransactionCheckProcessor<T> processor, Class<T> clazz){
            this.processor = processor;
            this.clazz = clazz;
        }

        /**
         * Delegates straight to the processor; the stored class is only reported through
         * payloadClass.
         */
        @Override
        public TransactionStatus check(GenericMessage<T> message){
            return processor.check(message);
        }

        @Override
        public Class<T> payloadClass(){
            return clazz;
        }
    }
}
