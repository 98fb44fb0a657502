package com.alipay.sofa.service.hsf.service.ctx.invoke;

import java.io.Serializable;

/**
 * One step of the thread's invocation context that Invoker keeps.
 */
public class Entry implements Serializable {

    private static final long serialVersionUID = 1L;
}
