/* Stand-in for the message-event client. */
package com.alipay.common.event.tbnotify.client;

public class NotifyManagerBeanEx {
}
