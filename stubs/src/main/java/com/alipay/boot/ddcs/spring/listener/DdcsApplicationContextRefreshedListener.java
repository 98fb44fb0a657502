/* Stand-in for the data-center config (DDCS) client's Spring Boot support: a plain bean with no work of its own here. */
package com.alipay.boot.ddcs.spring.listener;

public class DdcsApplicationContextRefreshedListener {
}
