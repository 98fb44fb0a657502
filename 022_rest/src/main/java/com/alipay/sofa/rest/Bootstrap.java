/*
 * Defines the abstract lifecycle and registration surface of a REST runtime: subclasses start and
 * stop it, register resource or provider classes, and build client proxies from a
 * ReferenceDefinition. Listener add and remove calls go to whatever EventDispatcher the subclass
 * returns.
 */
package com.alipay.sofa.rest;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.event.EventDispatcher;
import com.alipay.sofa.rest.event.Listener;

public abstract class Bootstrap {

    public abstract void start();

    public abstract void stop();

    public void addListener(Listener listener) {
        getEventDispatcher().addListener(listener);
    }

    public void removeListener(Listener listener) {
        getEventDispatcher().removeListener(listener);
    }

    /**
     * 用以注册@RestService类或@Provider类。
     * @param resourcesOrProviders 待注册的资源类或Provider类
     */
    public abstract void addResourcesOrProviders(Object... resourcesOrProviders);

    /**
     * 获取客户端调用代理对象。
     * @param referenceItf 引用接口，为null时返回null
     */
    public <T> T getServiceReference(Class<T> referenceItf) {
        // A bare interface is wrapped in a fresh ReferenceDefinition with only itf set, so the
        // other fields keep their defaults (fixedPort -1, localFirst true, SYNC invocation).
        return referenceItf == null ? null : getServiceReference(new ReferenceDefinition()
            .setItf(referenceItf));
    }

    public abstract <T> T getServiceReference(ReferenceDefinition referenceDefinition);

    protected abstract EventDispatcher getEventDispatcher();
}
