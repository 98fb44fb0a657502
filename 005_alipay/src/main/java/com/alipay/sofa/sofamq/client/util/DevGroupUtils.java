/*
 * Reads and writes the dev group marker as it moves between environment settings, message
 * properties and tracer baggage. injectDevGroupOnDemand checks clientEnableDevGroup and then
 * stores the name under the devGroupName property. extractDevGroupFromMessage reads that property
 * back, and setDevGroupToTracer puts a group into the current span's baggage under the key
 * "group". The devGroupOrig properties hold a topic and a queue id as strings, written by the
 * setters and parsed back by the getters. The class keeps no state of its own; everything lives in
 * the process environment, system properties, the messages or the current span.
 */
package com.alipay.sofa.sofamq.client.util;

import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageAccessor;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;

import java.util.Map;

public class DevGroupUtils {

    public static final String TAG_DELIMITER = "@";
    public static final String TRACER_BAGGAGE_DEV_GROUP = "group";
    public static final String ENV_DEV_GROUP_NAME = "SOFA_GROUP_NAME";
    public static final String ENV_DEV_GROUP_DEFAULT = "SOFA_GROUP_DEFAULT";
    public static final String ENV_DEV_GROUP_FORCE_IGNORE = "SOFA_GROUP_FORCE_IGNORE";
    public static final String DEV_GROUP_TOPIC = "rmq_sys_TP_DEV_GROUP_2";

    /**
     * Does nothing unless clientEnableDevGroup is true, and leaves the message untouched when no
     * non-blank group is found.
     */
    public static void injectDevGroupOnDemand(Message msg) {
        if (!clientEnableDevGroup()) {
            // not a dev group client
            return;
        }

        String devGroup = getDevGroupNameFromEnv();

        if (StringUtils.isBlank(devGroup)) {
            // can not get dev group name from env, fallback to tracer context
            devGroup = getDevGroupFromTracer();
        }

        if (StringUtils.isNotBlank(devGroup)) {
            MessageAccessor.putProperty(msg, "devGroupName",
                devGroup);
        }
    }

    public static String getDevGroupNameFromEnv() {
        return System.getenv(ENV_DEV_GROUP_NAME);
    }

    public static String getDefaultDevGroupName() {
        return System.getenv(ENV_DEV_GROUP_DEFAULT);
    }

    /**
     * Either source is enough. Each counts only when its text is "true" in any case, and an unset
     * value parses as false; for example, SOFA_GROUP_FORCE_IGNORE=yes does not force an ignore.
     */
    public static boolean isForceIgnoreDevGroup() {
        if (Boolean.parseBoolean(System.getenv(ENV_DEV_GROUP_FORCE_IGNORE))) {
            return true;
        }
        if (Boolean.parseBoolean(System.getProperty(ENV_DEV_GROUP_FORCE_IGNORE))) {
            return true;
        }
        return false;
    }

    /**
     * Overload for the openmessaging message type, reading the same devGroupName key from its user
     * properties; a null message yields null.
     */
    public static String extractDevGroupFromMessage(io.openmessaging.api.Message message) {
        if (message == null) {
            return null;
        }
        return message.getUserProperties("devGroupName");
    }

    public static String extractDevGroupFromMessage(MessageExt message) {
        if (message == null) {
            return null;
        }
        return message.getProperty("devGroupName");
    }

    public static String extractDevGroupFromProperties(Map<String, String> props) {
        if (props == null) {
            return null;
        }
        return props.get("devGroupName");
    }

    public static String getOriginalTopic(MessageExt msg) {
        return msg.getProperty("devGroupOrigTopic");
    }

    /**
     * A missing or blank property yields 0, and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException. For example, setOriginalQueueId stores 3 as "3", which parses back to
     * 3.
     */
    public static int getOriginalQueueId(MessageExt msg) {
        String origQueueIdStr = msg.getProperty("devGroupOrigQueueId");

        if (StringUtils.isNotBlank(origQueueIdStr)) {
            return Integer.parseInt(origQueueIdStr);
        }

        return 0;
    }

    public static void setOriginalTopic(MessageExt msg, String originalTopic) {
        MessageAccessor.putProperty(msg, "devGroupOrigTopic",
            originalTopic);
    }

    public static void setOriginalTopic(Map<String, String> props, String originalTopic) {
        props.put("devGroupOrigTopic", originalTopic);
    }

    public static void setOriginalQueueId(MessageExt msg, int realQueueId) {
        MessageAccessor.putProperty(msg, "devGroupOrigQueueId",
            String.valueOf(realQueueId));
    }

    public static void setOriginalQueueId(Map<String, String> props, int realQueueId) {
        props.put("devGroupOrigQueueId", String.valueOf(realQueueId));
    }

    /**
     * Returns null when no span is active or when the group baggage item is null or empty, so
     * callers only need a blank check.
     */
    public static String getDevGroupFromTracer() {
        SofaTracerSpan currentSpan = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();

        if (currentSpan == null) {
            return null;
        }

        String groupInTracer = currentSpan.getBaggageItem(TRACER_BAGGAGE_DEV_GROUP);
        if (StringUtils.isNotEmpty(groupInTracer)) {
            return groupInTracer;
        }

        return null;
    }

    /**
     * When no span is active the group is silently dropped rather than kept anywhere else.
     */
    public static void setDevGroupToTracer(String group) {
        SofaTracerSpan currentSpan = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();

        if (currentSpan == null) {
            return;
        }

        currentSpan.setBaggageItem(TRACER_BAGGAGE_DEV_GROUP, group);
    }

    public static boolean inStableEnvironment() {
        return "stable".equalsIgnoreCase(System.getenv("SERVER_ENV"));
    }

    /**
     * Broader than inStableEnvironment: it is also true when SOFAMQ_ENABLE_DEV_GROUP parses as
     * true, e.g. "TRUE". Outside stable, any other value, including a blank one, gives false.
     */
    public static boolean devGroupSupportEnabled() {
        // check if current environment is stable environment
        if ("stable".equalsIgnoreCase(System.getenv("SERVER_ENV"))) {
            return true;
        }

        // check if dev group support is switched on by the SOFAMQ_ENABLE_DEV_GROUP env
        if (StringUtils.isNotBlank(System.getenv("SOFAMQ_ENABLE_DEV_GROUP"))) {
            if (Boolean.parseBoolean(System.getenv("SOFAMQ_ENABLE_DEV_GROUP"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when not force-ignored, SOFA_GROUP_NAME is non-blank and it differs from
     * SOFA_GROUP_DEFAULT. For example, name a with default a gives false, while name a with the
     * default unset gives true, since equals(null) is false.
     */
    public static boolean clientEnableDevGroup() {
        if (isForceIgnoreDevGroup()) {
            return false;
        }
        String devGroupName = getDevGroupNameFromEnv();
        String defaultDevGroupName = getDefaultDevGroupName();

        // check if dev group name is set in env
        if (StringUtils.isBlank(devGroupName)) {
            return false;
        }

        if (devGroupName.equals(defaultDevGroupName)) {
            // not a dev group app
            return false;
        }

        return true;
    }

}
