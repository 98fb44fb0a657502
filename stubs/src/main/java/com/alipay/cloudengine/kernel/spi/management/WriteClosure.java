/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.management;

/** An attribute that can also be set on the live resource. */
public abstract class WriteClosure extends ReadClosure {

    public abstract void setValue(Object value);
}
