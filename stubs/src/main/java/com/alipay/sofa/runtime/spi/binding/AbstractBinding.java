/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.binding;

public abstract class AbstractBinding implements Binding {
    protected boolean destroyed;

    @Override
    public String getName() {
        return getBindingType().getType();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    @Override
    public String toString() {
        return getName() + (getURI() == null ? "" : "://" + getURI());
    }
}
