/* Stand-in for the notify message-queue client: an in-process bus. A sent message goes to one
   initialised manager of each group subscribed to its topic and message type, on a background thread; a
   listener that rolls back gets it again (3 deliveries at most). A transactional send first asks
   the sender's check listener whether to commit. */
package com.alipay.common.event.tbnotify.client;

import com.taobao.notify.config.SubscriptMsgDetailInfo;
import com.taobao.notify.message.Message;
import com.taobao.notify.remotingclient.CheckMessageListener;
import com.taobao.notify.remotingclient.MessageListener;
import com.taobao.notify.remotingclient.MessageStatus;
import com.taobao.notify.remotingclient.SendResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NotifyManagerBeanEx {
    static final int                                        MAX_DELIVERIES = 3;

    private static final List<NotifyManagerBeanEx>          MANAGERS       = new CopyOnWriteArrayList<NotifyManagerBeanEx>();
    private static final ExecutorService                    DELIVERY       = Executors
                                                                               .newSingleThreadExecutor(new ThreadFactory() {
                                                                                   @Override
                                                                                   public Thread newThread(Runnable r) {
                                                                                       Thread t = new Thread(
                                                                                           r,
                                                                                           "notify-delivery");
                                                                                       t.setDaemon(true);
                                                                                       return t;
                                                                                   }
                                                                               });

    private String                                          groupId;
    private String                                          name;
    private String                                          description;
    private List<String>                                    publishTopics  = new ArrayList<String>();
    private Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages = new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
    private MessageListener                                 messageListener;
    private CheckMessageListener                            checkMessageListener;

    public void init() {
        if (!MANAGERS.contains(this)) {
            MANAGERS.add(this);
        }
    }

    public void close() {
        MANAGERS.remove(this);
    }

    public SendResult sendMessage(Message message) {
        return sendMessageNoTx(message);
    }

    public SendResult sendMessageNoTx(Message message) {
        if (!publishTopics.contains(message.getTopic())) {
            return new SendResult(false, "topic " + message.getTopic() + " is not published by "
                                         + name, null);
        }
        message.setGroupId(groupId);
        deliverLater(message);
        return new SendResult(true, null, null);
    }

    public SendResult sendMessageTx(final Message message) {
        if (!publishTopics.contains(message.getTopic())) {
            return new SendResult(false, "topic " + message.getTopic() + " is not published by "
                                         + name, null);
        }
        message.setGroupId(groupId);
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                MessageStatus status = new MessageStatus();
                if (checkMessageListener != null) {
                    checkMessageListener.receiveCheckMessage(message, status);
                }
                if (!status.isRollbackOnly()) {
                    deliverLater(message);
                }
            }
        });
        return new SendResult(true, null, null);
    }

    private static void deliverLater(final Message message) {
        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                Set<String> groups = new HashSet<String>();
                for (NotifyManagerBeanEx manager : MANAGERS) {
                    if (manager.subscribes(message) && groups.add(manager.groupId)) {
                        manager.deliver(message);
                    }
                }
            }
        });
    }

    boolean subscribes(Message message) {
        Map<String, SubscriptMsgDetailInfo> types = subscribeMessages.get(message.getTopic());
        return messageListener != null && types != null && types.containsKey(message.getMessageType());
    }

    private void deliver(Message message) {
        for (int i = 1; i <= MAX_DELIVERIES; i++) {
            message.setDeliverCount(i);
            MessageStatus status = new MessageStatus();
            try {
                messageListener.receiveMessage(message, status);
            } catch (RuntimeException e) {
                status.setRollbackOnly();
                status.setReason(e.toString());
            }
            if (!status.isRollbackOnly()) {
                return;
            }
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPublishTopics(List<String> publishTopics) {
        this.publishTopics = publishTopics;
    }

    public void setSubscribeMessages(Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages) {
        this.subscribeMessages = subscribeMessages;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setCheckMessageListener(CheckMessageListener checkMessageListener) {
        this.checkMessageListener = checkMessageListener;
    }
}
