/* Stand-in for the message of the notify message-queue client: id, topic, type, group, properties and delivery data. */
package com.taobao.notify.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Message implements Serializable {

    private static final long   serialVersionUID = 1L;

    private byte[]              messageId        = UUID.randomUUID().toString().replace("-", "")
                                                     .getBytes();
    private String              topic;
    private String              messageType;
    private String              groupId;
    private String              publisherHostName;
    private int                 deliverCount;
    private int                 postTimeout;
    private Map<String, Object> properties       = new HashMap<String, Object>();

    public byte[] getMessageId() {
        return messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPublisherHostName() {
        return publisherHostName;
    }

    public void setPublisherHostName(String publisherHostName) {
        this.publisherHostName = publisherHostName;
    }

    public int getDeliverCount() {
        return deliverCount;
    }

    public void setDeliverCount(int deliverCount) {
        this.deliverCount = deliverCount;
    }

    public int getPostTimeout() {
        return postTimeout;
    }

    public void setPostTimeout(int postTimeout) {
        this.postTimeout = postTimeout;
    }

    public void setByteProperty(String key, byte value) {
        properties.put(key, value);
    }

    public byte getByteProperty(String key) {
        Object value = properties.get(key);
        return value == null ? 0 : (Byte) value;
    }

    public void setStringProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getStringProperty(String key) {
        return (String) properties.get(key);
    }
}
