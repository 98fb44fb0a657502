/* Stand-in for the message-event client. */
package com.alipay.common.event.tbnotify.adapter;

public interface UniformEventPublisherAdapter {
}
