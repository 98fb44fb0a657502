/* Stand-in for the RPC core's reference settings: direct address or registry subscription, protocol and the
 * listener that takes provider updates. */
package com.alipay.sofa.rpc.config;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;

public class ConsumerConfig<T> extends AbstractInterfaceConfig<T, ConsumerConfig<T>> {

    private static final long              serialVersionUID = 1L;

    private String                         protocol         = "bolt";

    private String                         directUrl;

    private boolean                        generic;

    private String                         invokeType       = "sync";

    private transient ProviderInfoListener providerInfoListener;

    private transient ConsumerBootstrap<T> bootstrap;

    public String getProtocol() {
        return protocol;
    }

    public ConsumerConfig<T> setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public ConsumerConfig<T> setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
        return this;
    }

    public boolean isGeneric() {
        return generic;
    }

    public ConsumerConfig<T> setGeneric(boolean generic) {
        this.generic = generic;
        return this;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public ConsumerConfig<T> setInvokeType(String invokeType) {
        this.invokeType = invokeType;
        return this;
    }

    public ProviderInfoListener getProviderInfoListener() {
        return providerInfoListener;
    }

    public ConsumerConfig<T> setProviderInfoListener(ProviderInfoListener providerInfoListener) {
        this.providerInfoListener = providerInfoListener;
        return this;
    }

    public ConsumerBootstrap<T> getConsumerBootstrap() {
        return bootstrap;
    }

    public synchronized T refer() {
        if (bootstrap == null) {
            // This stub builds the bootstrap directly, while the RPC core looks up a bootstrap
            // extension by name.
            bootstrap = new ConsumerBootstrap<T>(this);
        }
        return bootstrap.refer();
    }

    public synchronized void unRefer() {
        if (bootstrap != null) {
            bootstrap.unRefer();
        }
    }
}
