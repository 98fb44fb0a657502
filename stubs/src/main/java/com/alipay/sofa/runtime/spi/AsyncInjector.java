/* Stand-in for the runtime core: small helpers of the runtime. */
package com.alipay.sofa.runtime.spi;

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

/** An injector built in the background: each call waits for it. */
public class AsyncInjector implements Injector {
    private final Future<Injector> future;

    public AsyncInjector(Future<Injector> future) {
        this.future = future;
    }

    public Injector get() {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while building the injector", e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException("the injector could not be built", e.getCause());
        }
    }

    public void injectMembers(Object instance) {
        get().injectMembers(instance);
    }

    public <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> typeLiteral) {
        return get().getMembersInjector(typeLiteral);
    }

    public <T> MembersInjector<T> getMembersInjector(Class<T> type) {
        return get().getMembersInjector(type);
    }

    public Map<Key<?>, Binding<?>> getBindings() {
        return get().getBindings();
    }

    public Map<Key<?>, Binding<?>> getAllBindings() {
        return get().getAllBindings();
    }

    public <T> Binding<T> getBinding(Key<T> key) {
        return get().getBinding(key);
    }

    public <T> Binding<T> getBinding(Class<T> type) {
        return get().getBinding(type);
    }

    public <T> Binding<T> getExistingBinding(Key<T> key) {
        return get().getExistingBinding(key);
    }

    public <T> List<Binding<T>> findBindingsByType(TypeLiteral<T> type) {
        return get().findBindingsByType(type);
    }

    public <T> Provider<T> getProvider(Key<T> key) {
        return get().getProvider(key);
    }

    public <T> Provider<T> getProvider(Class<T> type) {
        return get().getProvider(type);
    }

    public <T> T getInstance(Key<T> key) {
        return get().getInstance(key);
    }

    public <T> T getInstance(Class<T> type) {
        return get().getInstance(type);
    }

    public Injector getParent() {
        return get().getParent();
    }

    public Injector createChildInjector(Iterable<? extends Module> modules) {
        return get().createChildInjector(modules);
    }

    public Injector createChildInjector(Module... modules) {
        return get().createChildInjector(modules);
    }

    public Map<Class<? extends Annotation>, Scope> getScopeBindings() {
        return get().getScopeBindings();
    }

    public Set<TypeConverterBinding> getTypeConverterBindings() {
        return get().getTypeConverterBindings();
    }
}
