/*
 * Lets callers hold a Guice Injector before it is built: it wraps a Future that will yield the
 * real injector, and every Injector method delegates to that result. The first call to any method
 * blocks until the future completes. The result is then cached through double-checked locking, so
 * later calls skip both the lock and the wait. If the future fails, the call throws a
 * RuntimeException and nothing is cached, so the next call runs get() again.
 */
package com.alipay.sofa.dynamic.module.spi;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.MembersInjector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeConverterBinding;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class AsyncInjector implements Injector {
    /**
     * Source of the real injector, read only until realInjector is set.
     */
    private       Future<Injector> injectorFuture;
    /**
     * Volatile so that a thread that sees a non-null value on the unlocked fast path also sees the
     * reference written inside the lock. It stays null until the future first yields successfully.
     */
    private volatile Injector      realInjector;
    /**
     * A private monitor, so outside code that locks this AsyncInjector cannot stall resolution.
     */
    private final Object           lock = new Object();

    public AsyncInjector(Future<Injector> injectorFuture) {
        this.injectorFuture = injectorFuture;
    }

    private Injector getRealInjector() {
        // Fast path: once resolved, calls take no lock.
        if (realInjector == null) {
            synchronized (lock) {
                // Checked again under the lock because another thread may have resolved it while
                // this one waited.
                if (realInjector == null) {
                    try {
                        // Blocks with no timeout; concurrent callers queue on the lock during this
                        // wait.
                        realInjector = injectorFuture.get();
                    } catch (Throwable e) {
                        // Every failure is wrapped, including ExecutionException,
                        // CancellationException, InterruptedException and Errors. realInjector
                        // stays null, so a future that has already failed fails again on each
                        // call.
                        throw new RuntimeException("get injector fail", e);
                    }
                }
            }
        }
        return realInjector;
    }

    @Override
    public void injectMembers(Object instance) {
        // Each overridden method follows this pattern: resolve, possibly blocking, then delegate
        // unchanged.
        getRealInjector().injectMembers(instance);
    }

    @Override
    public <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> typeLiteral) {
        return getRealInjector().getMembersInjector(typeLiteral);
    }

    @Override
    public <T> MembersInjector<T> getMembersInjector(Class<T> type) {
        return getRealInjector().getMembersInjector(type);
    }

    @Override
    public Map<Key<?>, Binding<?>> getBindings() {
        return getRealInjector().getBindings();
    }

    @Override
    public Map<Key<?>, Binding<?>> getAllBindings() {
        return getRealInjector().getAllBindings();
    }

    @Override
    public <T> Binding<T> getBinding(Key<T> key) {
        return getRealInjector().getBinding(key);
    }

    @Override
    public <T> Binding<T> getBinding(Class<T> type) {
        return getRealInjector().getBinding(type);
    }

    @Override
    public <T> Binding<T> getExistingBinding(Key<T> key) {
        return getRealInjector().getExistingBinding(key);
    }

    @Override
    public <T> List<Binding<T>> findBindingsByType(TypeLiteral<T> type) {
        return getRealInjector().findBindingsByType(type);
    }

    @Override
    public <T> Provider<T> getProvider(Key<T> key) {
        return getRealInjector().getProvider(key);
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> type) {
        return getRealInjector().getProvider(type);
    }

    @Override
    public <T> T getInstance(Key<T> key) {
        return getRealInjector().getInstance(key);
    }

    @Override
    public <T> T getInstance(Class<T> type) {
        return getRealInjector().getInstance(type);
    }

    @Override
    public Injector getParent() {
        return getRealInjector().getParent();
    }

    @Override
    public Injector createChildInjector(Iterable<? extends Module> modules) {
        // Child injectors are built from the resolved injector, so creating one also waits for the
        // future.
        return getRealInjector().createChildInjector(modules);
    }

    @Override
    public Injector createChildInjector(Module... modules) {
        return getRealInjector().createChildInjector(modules);
    }

    @Override
    public Map<Class<? extends Annotation>, Scope> getScopeBindings() {
        return getRealInjector().getScopeBindings();
    }

    @Override
    public Set<TypeConverterBinding> getTypeConverterBindings() {
        return getRealInjector().getTypeConverterBindings();
    }
}
