/*
 * Per-send trace record that fixes its message and start time at construction. The descriptive
 * setters return this and can be chained, while the result, the exception and the cost are set
 * afterwards. Success is derived only from whether an exception was recorded.
 */
package com.alipay.sofa.sofamq.client.trace;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.CommunicationMode;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.LocalTransactionState;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageType;

/**
 * The trace record of one send: the message, group, kind, mode, transaction state, and its result or failure.
 */
public class SendMessageContext {

    private final Message         message;

    /**
     * Taken when the context is created. costTime is set separately and nothing in this class
     * computes it from this value.
     */
    private final long            startTimestamp = System.currentTimeMillis();

    private String                group;

    /**
     * A send counts as a normal, synchronous send until these defaults are overridden.
     */
    private MessageType           msgType        = MessageType.Normal_Msg;

    private CommunicationMode     communicationMode = CommunicationMode.SYNC;

    private LocalTransactionState transactionState;

    private SendResult            sendResult;

    private Exception             exception;

    private long                  costTime;

    public SendMessageContext(Message message) {
        this.message = message;
    }

    public SendMessageContext setGroup(String group) {
        this.group = group;
        return this;
    }

    public SendMessageContext setMsgType(MessageType msgType) {
        this.msgType = msgType;
        return this;
    }

    public SendMessageContext setCommunicationMode(CommunicationMode communicationMode) {
        this.communicationMode = communicationMode;
        return this;
    }

    public SendMessageContext setTransactionState(LocalTransactionState transactionState) {
        this.transactionState = transactionState;
        return this;
    }

    /**
     * Unlike the descriptive setters, this and setException return void, so they cannot be
     * chained.
     */
    public void setSendResult(SendResult sendResult) {
        this.sendResult = sendResult;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Message getMessage() {
        return message;
    }

    public String getGroup() {
        return group;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public boolean isSuccess() {
        // A context with neither a result nor an exception also counts as success, so Metrics
        // counts it under "true".
        return exception == null;
    }

    @Override
    public String toString() {
        // message must be non-null here, since its topic is always read. The state and message id
        // parts are left out while they are null.
        return "send group=" + group + " topic=" + message.getTopic() + " type=" + msgType + " mode="
               + communicationMode + (transactionState == null ? "" : " state=" + transactionState)
               + (sendResult == null ? "" : " msgId=" + sendResult.getMsgId()) + " success=" + isSuccess() + " cost="
               + costTime + "ms";
    }
}
