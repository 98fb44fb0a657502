/*
 * Base for the XFire handlers here: profileEnterOrStart opens a Profiler step, nested under an
 * existing entry if there is one and started fresh otherwise; both subclasses release it in a
 * finally block.
 */
package com.alipay.sofa.rpc.remoting.ws.ctx;

import com.alibaba.common.lang.diagnostic.Profiler;

import org.codehaus.xfire.handler.AbstractHandler;

/**
 * 基础的Handler，比如控制长链路启动监控等
 * 
 */
public abstract class BaseHandler extends AbstractHandler {

    /**
     * 是否为长链路埋点<br/>
     * 当然，该方法的判断逻辑可能存在信相差偏差<br/>
     */
    protected boolean isBizStartProfile() {
        return null != Profiler.getEntry();
    }

    /**
     * 如果当前监控已经开启，则Enter埋点，否则start一个新的埋点
     */
    protected void profileEnterOrStart(String msg) {
        if (this.isBizStartProfile()) {
            Profiler.enter(msg);
        } else {
            Profiler.start(msg);
        }
    }
}
