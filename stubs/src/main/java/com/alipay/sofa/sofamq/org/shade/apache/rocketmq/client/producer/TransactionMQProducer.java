/* Stand-in for the modified message-queue client's transaction producer: the public 4.8.0 one (PublicTransactionMQProducer,
 * relocated by stubs/shaded) whose group and producer implementation a subclass may set in its constructor, as the
 * modified client allows; start hands both on to the public producer. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.exception.MQClientException;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;

import java.lang.reflect.Field;

public class TransactionMQProducer extends PublicTransactionMQProducer {

    protected String                producerGroup;

    protected DefaultMQProducerImpl defaultMQProducerImpl;

    public TransactionMQProducer() {
        this.producerGroup = super.getProducerGroup();
        this.defaultMQProducerImpl = super.getDefaultMQProducerImpl();
    }

    @Override
    public String getProducerGroup() {
        return producerGroup;
    }

    @Override
    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    @Override
    public DefaultMQProducerImpl getDefaultMQProducerImpl() {
        return defaultMQProducerImpl;
    }

    @Override
    public void start() throws MQClientException {
        handOn();
        super.start();
    }

    @Override
    public void shutdown() {
        handOn();
        super.shutdown();
    }

    /**
     * The public producer sends through its own final field and reads its own group; both get the values set here.
     */
    private void handOn() {
        super.setProducerGroup(producerGroup);
        try {
            Field field = DefaultMQProducer.class.getDeclaredField("defaultMQProducerImpl");
            field.setAccessible(true);
            if (field.get(this) != defaultMQProducerImpl) {
                field.set(this, defaultMQProducerImpl);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can not hand the producer implementation on", e);
        }
    }
}
