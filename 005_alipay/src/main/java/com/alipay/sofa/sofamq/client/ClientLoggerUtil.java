package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.log.ClientLogger;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

/**
 * The logger of this client: the message-queue client's own.
 */
public class ClientLoggerUtil {

    public static InternalLogger getClientLogger() {
        return ClientLogger.getLog();
    }
}
