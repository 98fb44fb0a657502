package com.alipay.sofa.rest.event;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default event Dispatcher.
 *
 */
@Singleton
public class DefaultEventDispatcher implements EventDispatcher {

    private static final Logger LOGGER = Logger.getLogger(DefaultEventDispatcher.class.getName());

    /**
     * Created eagerly, so it is never null. Listeners are equal-once: adding the same listener
     * twice keeps one entry.
     */
    private Set<Listener> listeners = Sets.newHashSet();

    /**
     * Optional injection: when no Set<Listener> is bound, this is never called and the set stays
     * empty. addAll merges, so listeners added earlier through addListener are kept.
     */
    @Inject(optional = true)
    public void setListeners(Set<Listener> listeners) {
        this.listeners.addAll(listeners);
    }

    /**
     * A null event fails the precondition. Each listener gets the event's concrete runtime class
     * to decide whether it takes part. A listener that throws is logged, and delivery continues to
     * the listeners after it for this event.
     */
    @SuppressWarnings("unchecked")
    public void multicastEvent(Event event) {
        Preconditions.checkArgument(event != null);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (Listener listener : listeners) {
            try {
                if (listener.supportsEventType(event.getClass())) {
                    listener.onEvent(event);
                }
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Listener failed to handle event " + event.getClass().getName(), e);
            }
        }
    }

    /**
     * Errors from listeners, including the null-event precondition, are logged here so they
     * never reach the publisher.
     */
    @Override
    public void publishEvent(Event event) {
        //避免listener中报错
        try {
            multicastEvent(event);
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Failed to publish event", e);
        }
    }

    /**
     * A null listener is rejected with IllegalArgumentException.
     */
    public void addListener(Listener listener) {
        Preconditions.checkArgument(listener != null);
        listeners.add(listener);

    }

    public void removeListener(Listener listener) {
        Preconditions.checkArgument(listener != null);
        listeners.remove(listener);
    }

}
