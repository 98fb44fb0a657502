/*
 * Copies a dev group carried on consumed messages into the current tracer span's baggage before
 * consumption, so code running under that span can read it back. The hook is active only when the
 * SERVER_ENV environment variable equals "stable", ignoring case; otherwise both callbacks do
 * nothing.
 */
package com.alipay.sofa.sofamq.client.trace.hook;

import com.alipay.sofa.sofamq.client.ClientLoggerUtil;
import com.alipay.sofa.sofamq.client.util.DevGroupUtils;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.ConsumeMessageContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.ConsumeMessageHook;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

import java.util.List;

public class DevGroupConsumeMessageHook implements ConsumeMessageHook {
    protected final static InternalLogger        LOGGER = ClientLoggerUtil.getClientLogger();
    /**
     * Set once at construction; the environment is not read again on later calls.
     */
    private boolean                              enable = false;

    public DevGroupConsumeMessageHook() {
        if ("stable".equalsIgnoreCase(System.getenv("SERVER_ENV"))) {
            enable = true;
            LOGGER.info("Dev group auto-detection enabled in stable environment.");
        }
    }

    @Override
    public String hookName() {
        return DevGroupConsumeMessageHook.class.getSimpleName();
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        if (!enable) {
            return;
        }

        List<MessageExt> msgList = context.getMsgList();
        // the dev group spans to all messages WITHIN ONE CONTEXT
        for (MessageExt msg : msgList) {
            // Each message with a non-blank group overwrites the baggage, so when one batch holds
            // several different groups, the last one in the list wins.
            String devGroup = DevGroupUtils.extractDevGroupFromMessage(msg);
            if (StringUtils.isNotBlank(devGroup)) {
                LOGGER.info(
                    "Detected dev group message:[{}], dev group spans to all messages {} " +
                        "within one context.",
                    msg.getMsgId(),
                    msgList);
                DevGroupUtils.setDevGroupToTracer(devGroup);
            }
        }
    }

    /**
     * Nothing is undone here, so the baggage set before consumption stays on the span.
     */
    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        // NOP
    }
}
