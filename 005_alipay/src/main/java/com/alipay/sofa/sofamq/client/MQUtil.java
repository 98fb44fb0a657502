/*
 * Converts messages in both directions between the messaging API and the message-queue client,
 * maps a listener's action to a consume status, and reads settings out of endpoint strings.
 * Inbound conversion strips the namespace from the topic and sorts every client property into
 * system properties, user properties or nothing. Outbound conversion carries only the names in
 * SYSTEM_PROPERTIES and the user properties, so any other API system property is not sent. The
 * endpoint helpers return an empty map, never an exception, for an endpoint with no query or an
 * unparsable URI.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageAccessor;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageConst;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.protocol.NamespaceUtil;

import io.openmessaging.api.Action;
import io.openmessaging.api.Message;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Converts between messaging API messages and the message-queue client's, and reads what an endpoint implies.
 */
public class MQUtil {

    /**
     * System properties of a messaging API message that travel as message properties of the same name.
     */
    private static final String[] SYSTEM_PROPERTIES = { "__SCHEMA.ID", Message.SystemPropKey.SHARDINGKEY };

    /**
     * Offset and partition become decimal strings, so queue offset 42 and queue id 3 give "42" and
     * "3". String.valueOf turns a null born host into the text "null".
     */
    public static Message msgConvert(MessageExt msgRMQ) {
        Message message = new Message();
        message.setTopic(NamespaceUtil.withoutNamespace(msgRMQ.getTopic()));
        message.setTag(msgRMQ.getTags());
        message.setKey(msgRMQ.getKeys());
        message.setBody(msgRMQ.getBody());
        message.setMsgID(msgRMQ.getMsgId());
        message.setReconsumeTimes(msgRMQ.getReconsumeTimes());
        message.setBornTimestamp(msgRMQ.getBornTimestamp());
        message.setBornHost(String.valueOf(msgRMQ.getBornHost()));
        message.putSystemProperties(Message.SystemPropKey.CONSUMEOFFSET, String.valueOf(msgRMQ.getQueueOffset()));
        message.putSystemProperties(Message.SystemPropKey.PARTITION, String.valueOf(msgRMQ.getQueueId()));

        Properties userProperties = new Properties();
        // A key in SYSTEM_PROPERTIES is checked first, so it becomes a system property even if the
        // client also reserves it. Other reserved client keys are dropped, because tags, keys and
        // the like already travel as fields. Every remaining key becomes a user property.
        for (Map.Entry<String, String> property : msgRMQ.getProperties().entrySet()) {
            if (isSystemProperty(property.getKey())) {
                message.putSystemProperties(property.getKey(), property.getValue());
            } else if (!MessageConst.STRING_HASH_SET.contains(property.getKey())) {
                userProperties.put(property.getKey(), property.getValue());
            }
        }
        message.setUserProperties(userProperties);
        return message;
    }

    /**
     * The topic is copied as is, with no namespace added back, unlike the inbound direction, which
     * strips it. Tags and keys are set only when non-null, so the client's own defaults stay in
     * place otherwise.
     */
    public static com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msgConvert(Message message) {
        com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msgRMQ = new com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message();
        msgRMQ.setTopic(message.getTopic());
        if (message.getTag() != null) {
            msgRMQ.setTags(message.getTag());
        }
        if (message.getKey() != null) {
            msgRMQ.setKeys(message.getKey());
        }
        msgRMQ.setBody(message.getBody());
        // These go in as plain properties under the same names, which is what lets the inbound
        // msgConvert find them again through isSystemProperty.
        for (String key : SYSTEM_PROPERTIES) {
            String value = message.getSystemProperties(key);
            if (value != null) {
                MessageAccessor.putProperty(msgRMQ, key, value);
            }
        }
        Properties userProperties = message.getUserProperties();
        if (userProperties != null) {
            // stringPropertyNames only yields entries whose key and value are both Strings,
            // including those from the Properties defaults, so non-String entries are skipped.
            for (String key : userProperties.stringPropertyNames()) {
                msgRMQ.putUserProperty(key, userProperties.getProperty(key));
            }
        }
        return msgRMQ;
    }

    /**
     * The match is exact and case-sensitive against the small fixed array.
     */
    private static boolean isSystemProperty(String key) {
        for (String systemProperty : SYSTEM_PROPERTIES) {
            if (systemProperty.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only CommitMessage counts as success. Any other action, and also null, makes the client
     * redeliver later.
     */
    public static ConsumeConcurrentlyStatus statusConvert(Action action) {
        return action == Action.CommitMessage ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS
            : ConsumeConcurrentlyStatus.RECONSUME_LATER;
    }

    /**
     * Same rule as statusConvert, but as the string constants used for trace status.
     */
    public static String consumeStatusConvert(Action action) {
        return action == Action.CommitMessage ? Constants.CONSUME_SUCCESS : Constants.CONSUME_RECONSUME_LATER;
    }

    /**
     * The query of an endpoint as a map, e.g. "namesrv://a:9876?instanceId=I1" gives {instanceId=I1}.
     */
    public static Map<String, String> splitQuery(String endpoint) {
        Map<String, String> query = new HashMap<String, String>();
        int start = endpoint.indexOf('?');
        if (start < 0) {
            return query;
        }
        try {
            for (String pair : endpoint.substring(start + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
        return query;
    }

    /**
     * What the endpoint's form tells: an "acvip://host/INSTANCE-SOFAMQ" endpoint names the instance, an
     * "antvip://pool/sofamqnamesrv-pool.CELL.domain" one names the cell and means LDC.
     */
    public static Map<String, String> getEndpointImpliedInfo(String endpoint) {
        // An endpoint that is not a valid URI yields an empty map instead of an exception.
        Map<String, String> info = new HashMap<String, String>();
        String path;
        try {
            path = new URI(endpoint).getPath();
        } catch (Exception e) {
            return info;
        }
        // The path must hold at least one character after its leading '/', otherwise nothing is
        // implied.
        if (path == null || path.length() < 2) {
            return info;
        }
        String domain = path.substring(1);
        if (endpoint.startsWith("acvip://") && domain.endsWith("-SOFAMQ")) {
            info.put("instanceId", domain.substring(0, domain.length() - "-SOFAMQ".length()));
        } else if (endpoint.startsWith("antvip://") && domain.startsWith("sofamqnamesrv-pool.")) {
            // "sofamqnamesrv-pool.C1.domain" splits into [sofamqnamesrv-pool, C1, domain], so cell
            // is "C1". "sofamqnamesrv-pool." splits to a single part because trailing empties are
            // dropped, so no cell and no ldc flag are set.
            String[] parts = domain.split("\\.");
            if (parts.length > 1) {
                info.put("cell", parts[1]);
                info.put("ldc", "true");
            }
        }
        return info;
    }

    /**
     * The cell this process runs in, from the system property com.alipay.ldc.zone; null when it is not set.
     */
    public static String getLocalCell() {
        String cell = System.getProperty("com.alipay.ldc.zone");
        // Blank counts as unset, and surrounding whitespace is trimmed, so " C1 " gives "C1".
        return cell == null || cell.trim().isEmpty() ? null : cell.trim();
    }
}
