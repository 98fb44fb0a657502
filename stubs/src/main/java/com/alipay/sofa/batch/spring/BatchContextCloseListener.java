/* Stand-in for the batch-job client's Spring Boot support: a plain bean with no work of its own here. */
package com.alipay.sofa.batch.spring;

public class BatchContextCloseListener {
}
