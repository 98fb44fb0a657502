/*
 * Adapts an OpenMessaging Consumer to the sofamq Consumer interface. All four subscribe overloads
 * (synchronous or asynchronous listener, with an expression string or a MessageSelector) go to the
 * wrapped client unchanged. The wrapper keeps no state besides that client and adds no validation
 * of topic, expression or listener.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.Consumer;

import io.openmessaging.api.AsyncGenericMessageListener;
import io.openmessaging.api.GenericMessageListener;
import io.openmessaging.api.MessageSelector;

public class SiteConsumerImpl implements Consumer {

    /**
     * Every subscription lands on this client; the wrapper never replaces it after construction.
     */
    private io.openmessaging.api.Consumer inner;

    public SiteConsumerImpl(io.openmessaging.api.Consumer inner) {
        this.inner = inner;
    }

    @Override
    public <T> void subscribe(String topic, String subExpression, GenericMessageListener<T> listener) {
        inner.subscribe(topic, subExpression, listener);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector, GenericMessageListener<T> listener) {
        inner.subscribe(topic, selector, listener);
    }

    @Override
    public <T> void subscribe(String topic, String subExpression, AsyncGenericMessageListener<T> listener) {
        inner.subscribe(topic, subExpression, listener);
    }

    @Override
    public <T> void subscribe(String topic, MessageSelector selector, AsyncGenericMessageListener<T> listener) {
        inner.subscribe(topic, selector, listener);
    }
}
