/*
 * Gives Spring Lifecycle components a one-way state machine, CREATED to RUNNING to TERMINATED,
 * advanced by atomic compare-and-set on a volatile field. start runs the subclass start0 only when
 * it wins the CREATED to RUNNING transition, and stop runs stop0 only from RUNNING. So each hook
 * runs at most once per instance, even under concurrent calls, and a stopped component can never
 * be started again.
 */
package com.alipay.sofa.sofamq.spring;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.springframework.context.Lifecycle;

public abstract class AbstractComponent implements Lifecycle {

    enum State {
        CREATED, RUNNING, TERMINATED;

        public boolean isRunning() {
            return this == RUNNING;
        }
    }

    /**
     * The updater finds the field by the name "state", so that name must match the volatile field
     * below exactly, or class initialization fails.
     */
    private static final AtomicReferenceFieldUpdater<AbstractComponent, State> stateUpdater = AtomicReferenceFieldUpdater
                                                                                                    .newUpdater(
                                                                                                        AbstractComponent.class,
                                                                                                        State.class,
                                                                                                        "state");

    private volatile State                                                    state     = State.CREATED;

    protected abstract void start0();

    protected abstract void stop0();

    @Override
    public void start() {
        if (stateUpdater.compareAndSet(this, State.CREATED, State.RUNNING)) {
            start0();
        }
    }

    @Override
    public void stop() {
        // Calling stop before start does nothing, because the state is still CREATED, and the
        // component can still be started afterwards.
        if (stateUpdater.compareAndSet(this, State.RUNNING, State.TERMINATED)) {
            stop0();
        }
    }

    @Override
    public boolean isRunning() {
        return state.isRunning();
    }
}
