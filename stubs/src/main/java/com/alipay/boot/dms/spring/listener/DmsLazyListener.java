/* Stand-in for the message-queue (DMS) client's Spring Boot support: a plain bean with no work of its own here. */
package com.alipay.boot.dms.spring.listener;

public class DmsLazyListener {
}
