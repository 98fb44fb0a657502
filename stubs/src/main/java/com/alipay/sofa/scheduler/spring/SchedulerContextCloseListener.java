/* Stand-in for the scheduler client's Spring Boot support: a plain bean with no work of its own here. */
package com.alipay.sofa.scheduler.spring;

public class SchedulerContextCloseListener {
}
