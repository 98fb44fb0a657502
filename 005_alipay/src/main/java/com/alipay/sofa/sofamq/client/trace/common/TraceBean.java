/*
 * Holds one traced message's topic, id and type as plain mutable fields. toString joins them with
 * slashes, so a record prints each message as topic/id/type, with "null" for any part never set.
 */
package com.alipay.sofa.sofamq.client.trace.common;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageType;

/**
 * One message of a trace record.
 */
public class TraceBean {

    private String      topic;

    private String      msgId;

    private MessageType msgType;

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

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        return topic + "/" + msgId + "/" + msgType;
    }
}
