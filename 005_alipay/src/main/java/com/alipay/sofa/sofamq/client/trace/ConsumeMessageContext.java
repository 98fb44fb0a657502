/*
 * Mutable trace record filled in by setters while a delivery is handled. Every field is a String
 * or a primitive, so a clone is a fully independent copy.
 */
package com.alipay.sofa.sofamq.client.trace;

/**
 * The trace record of one delivery to a listener: group, topic, message id, result status and timing. An asynchronous
 * listener's result is recorded on a clone, marked recovered.
 */
public class ConsumeMessageContext implements Cloneable {

    private String  group;

    private String  topic;

    private String  msgId;

    private String  status;

    private boolean recover;

    private long    startTimestamp;

    /**
     * Milliseconds, as toString labels it.
     */
    private long    costTime;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isRecover() {
        return recover;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    @Override
    public ConsumeMessageContext clone() {
        try {
            // super.clone copies all seven fields. Because they are immutable Strings and
            // primitives, setting fields on the clone leaves the original unchanged. The exception
            // cannot occur, since the class implements Cloneable.
            return (ConsumeMessageContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // The start timestamp is left out of this text.
        return "consume group=" + group + " topic=" + topic + " msgId=" + msgId + " status=" + status + " recover="
               + recover + " cost=" + costTime + "ms";
    }
}
