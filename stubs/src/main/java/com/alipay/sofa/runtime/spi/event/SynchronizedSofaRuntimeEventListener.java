/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.event;

/** A listener whose events are handled one at a time, under the listener's own lock. */
public abstract class SynchronizedSofaRuntimeEventListener implements SofaRuntimeEventListener {
}
