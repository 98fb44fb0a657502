/*
 * Consumes messages in order by keeping, per topic, the listener to call and, for generic
 * listeners, a decoder that turns the message into the listener's payload class. start() registers
 * the MessageListenerOrderlyImpl adapter on the push consumer before the base consumer starts.
 * Each delivery is traced, then handled by consumeMessage0: it converts the first message, looks
 * up the listener by topic and maps the returned OrderAction to a ConsumeOrderlyStatus. Subscribe
 * calls fill the tables before subscribing in the base class, and unsubscribe clears both.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.codec.MessageDecoder;
import com.alipay.sofa.sofamq.client.codec.SpecificDecoder;
import com.alipay.sofa.sofamq.client.trace.ConsumeMessageContext;
import com.alipay.sofa.sofamq.client.trace.TraceUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.UtilAll;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;

import io.openmessaging.api.Message;
import io.openmessaging.api.MessageSelector;
import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.order.ConsumeOrderContext;
import io.openmessaging.api.order.GenericMessageOrderListener;
import io.openmessaging.api.order.MessageOrderListener;
import io.openmessaging.api.order.OrderAction;
import io.openmessaging.api.order.OrderConsumer;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is used for consume message orderly
 */
public class OrderConsumerImpl extends SofaMQConsumerAbstract implements OrderConsumer {
  /**
   * Values are either MessageOrderListener or GenericMessageOrderListener, hence Object;
   * consumeMessage0 picks the call path with instanceof.
   */
  protected final ConcurrentMap<String/* topic */, Object/* MessageOrderListener */> subscribeTable =
      new ConcurrentHashMap<String, Object>();

  /**
   * Only generic subscriptions add entries here. A later plain subscription on the same topic
   * leaves the old decoder in place, but it goes unused because dispatch follows the listener's
   * type.
   */
  protected final ConcurrentMap<String/* topic */, MessageDecoder<?>> messageDecoders =
          new ConcurrentHashMap<String, MessageDecoder<?>>();

  public OrderConsumerImpl(final Properties properties) {
    super(properties);

    // Ext config
    final String suspendTimeMillis = properties.getProperty(PropertyKeyConst.SUSPEND_TIME_MILLIS);
    // A value that does not parse as a long is silently ignored, keeping the push consumer's
    // default suspend time.
    if (!UtilAll.isBlank(suspendTimeMillis)) {
      try {
        defaultMQPushConsumer.setSuspendCurrentQueueTimeMillis(Long.parseLong(suspendTimeMillis));
      }
      catch (final NumberFormatException ignore) {
      }
    }

    // parseBoolean yields false for a missing key or any text other than "true" in any case.
    final boolean enableOrderlyConsumeAccelerator = Boolean.parseBoolean(properties.getProperty(PropertyKeyConst.ENABLE_ORDERLY_CONSUME_ACCELERATOR));
    defaultMQPushConsumer.setOrderlyConsumeAccelerator(enableOrderlyConsumeAccelerator);
  }

  @Override
  public void start() {
    // The adapter must be registered before super.start() so deliveries have a listener from the
    // start.
    this.defaultMQPushConsumer.registerMessageListener(new MessageListenerOrderlyImpl());
    super.start();
  }

  @Override
  public void subscribe(String topic, String subExpression, MessageOrderListener listener) {
    checkSubscribeParams(topic, listener);
    this.subscribeTable.put(topic, listener);
    super.subscribe(topic, subExpression);
  }

  @Override
  public void subscribe(String topic, MessageSelector selector, MessageOrderListener listener) {
    checkSubscribeParams(topic, listener);
    this.subscribeTable.put(topic, listener);
    super.subscribe(topic, selector);
  }

  @Override
  public <T> void subscribe(String topic, String subExpression,
                            GenericMessageOrderListener<T> listener) {
    // The helper records the listener and decoder first; the base subscription is made only after
    // that returns.
    subscribe(topic, listener);
    super.subscribe(topic, subExpression);
  }

  @Override
  public <T> void subscribe(String topic, MessageSelector selector,
                            GenericMessageOrderListener<T> listener) {
    subscribe(topic, listener);
    super.subscribe(topic, selector);
  }

  protected <T> void subscribe(String topic, GenericMessageOrderListener<T> listener) {
    checkSubscribeParams(topic, listener);

    Class<T> clazz = listener.payloadClass();
    // Runs before either table is written, so a rejected payload class leaves no listener or
    // decoder behind.
    checkSubscribeCompatibility(topic, clazz);

    this.subscribeTable.put(topic, listener);
    // The decoder reads bodies into the listener's payload class using the inherited
    // schemaProvider.
    this.messageDecoders.put(topic, new SpecificDecoder<T>(clazz, schemaProvider));
  }

  class MessageListenerOrderlyImpl implements MessageListenerOrderly {
    @Override
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> messages, ConsumeOrderlyContext rmqCtx) {
      ConsumeMessageContext ctx = TraceUtils.consumeMsgStart(rmqCtx.getConsumeMessageContext());
      // "00" marks success, "01" failure
      ctx.setStatus("01");

      try {
        ConsumeOrderlyStatus status = consumeMessage0(messages, rmqCtx);
        ctx.setStatus(status == ConsumeOrderlyStatus.SUCCESS ? "00" : "01");
        return status;
      } finally {
        // In finally so tracing is closed and metrics are recorded whether consumption returned or
        // threw.
        TraceUtils.consumeMsgEnd(ctx);
        Metrics.consume(ctx);
      }
    }
  }

  public ConsumeOrderlyStatus consumeMessage0(List<MessageExt> messages,
                                             ConsumeOrderlyContext context) {
    // Only the first message in the list is converted and passed to a listener.
    MessageExt msgRMQ = messages.get(0);
    Message msg = MQUtil.msgConvert(msgRMQ);
    msg.setMsgID(msgRMQ.getMsgId());

    Object listener = this.subscribeTable.get(msg.getTopic());

    // No listener for the topic (for example, after unsubscribe) throws out of consumeMessage
    // rather than returning a status.
    if (null == listener) {
      throw new OMSRuntimeException("MessageOrderListener is null");
    }

    OrderAction action;

    if (listener instanceof MessageOrderListener) {
      MessageOrderListener messageOrderListener = (MessageOrderListener) listener;
      action = messageOrderListener.consume(msg, new ConsumeOrderContext());
    } else if (listener instanceof GenericMessageOrderListener) {
      GenericMessageOrderListener genericListener = (GenericMessageOrderListener) listener;
      MessageDecoder messageDecoder = this.messageDecoders.get(msg.getTopic());

      if (messageDecoder == null) {
        throw new OMSRuntimeException("messageDecoder is null");
      }

      action = genericListener.consume(new GenericMessageImpl<Object>(msg, messageDecoder), new ConsumeOrderContext());
    } else {
      throw new OMSRuntimeException("unknown type of message listener: " + listener.getClass());
    }

    // Success maps to SUCCESS; Suspend, a null action or any other value suspends the queue, e.g.
    // a listener returning null causes the queue to be suspended and the message redelivered
    // later.
    if (action != null) {
      switch (action) {
        case Success:
          return ConsumeOrderlyStatus.SUCCESS;
        case Suspend:
          return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        default:
          break;
      }
    }

    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
  }

  @Override
  public void unsubscribe(String topic) {
    // A null topic is ignored; otherwise both the listener and any decoder for the topic are
    // dropped before the base unsubscribe.
    if (null != topic) {
      this.subscribeTable.remove(topic);
      this.messageDecoders.remove(topic);
      super.unsubscribe(topic);
    }
  }


}
