/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.management;

/** An attribute read from the live resource each time it is asked for. */
public abstract class ReadClosure implements ResourceAttribute {

    @Override
    public abstract Object getValue();
}
