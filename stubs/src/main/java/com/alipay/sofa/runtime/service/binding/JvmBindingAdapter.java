/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.binding;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.service.component.Reference;
import com.alipay.sofa.runtime.service.component.ServiceComponent;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** In-JVM calls: a reference's proxy finds the service component of the same interface and unique id at each call. */
public class JvmBindingAdapter implements com.alipay.sofa.runtime.spi.binding.BindingAdapter<JvmBinding> {
    private static final JvmBindingAdapter INSTANCE = new JvmBindingAdapter();

    public static JvmBindingAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public void preOutBinding(Object contract, JvmBinding binding, Object target,
                              SofaRuntimeContext sofaRuntimeContext) {
    }

    @Override
    public Object outBinding(Object contract, JvmBinding binding, Object target,
                             SofaRuntimeContext sofaRuntimeContext) {
        return target;
    }

    @Override
    public void preUnoutBinding(Object contract, JvmBinding binding, Object target,
                                SofaRuntimeContext sofaRuntimeContext) {
    }

    @Override
    public void postUnoutBinding(Object contract, JvmBinding binding, Object target,
                                 SofaRuntimeContext sofaRuntimeContext) {
    }

    @Override
    public Object inBinding(Object contract, JvmBinding binding,
                            final SofaRuntimeContext sofaRuntimeContext) {
        final Contract reference = (Contract) contract;
        final Class<?> type = reference.getInterfaceType();
        final boolean jvmService = reference instanceof Reference && ((Reference) reference).isJvmService();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Object.class) {
                        if ("toString".equals(method.getName())) {
                            return "JvmProxy[" + reference + "]";
                        }
                        if ("equals".equals(method.getName())) {
                            return proxy == args[0];
                        }
                        return System.identityHashCode(proxy);
                    }
                    Object target = findTarget(reference, sofaRuntimeContext, jvmService);
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            });
    }

    static Object findTarget(Contract reference, SofaRuntimeContext context, boolean anyApp) {
        Object target = findTarget(reference, context);
        if (target == null && anyApp && SofaFrameworkHolder.sofaFramework != null) {
            for (SofaRuntimeManager manager : SofaFrameworkHolder.sofaFramework.getSofaRuntimeManagers()) {
                target = findTarget(reference, manager.getSofaRuntimeContext());
                if (target != null) {
                    break;
                }
            }
        }
        if (target == null) {
            throw new ServiceRuntimeException("Can not find the JVM service of " + reference
                                              + " in " + context.getAppName());
        }
        return target;
    }

    private static Object findTarget(Contract reference, SofaRuntimeContext context) {
        ComponentInfo info = context.getComponentManager().getComponentInfo(
            ComponentNameFactory.createComponentName(ServiceComponent.SERVICE_COMPONENT_TYPE,
                reference.getInterfaceType(), reference.getUniqueId()));
        if (!(info instanceof ServiceComponent)) {
            return null;
        }
        ServiceComponent component = (ServiceComponent) info;
        return component.getImplementation() == null ? component.getService().getTarget()
            : component.getImplementation().getTarget();
    }

    @Override
    public void unInBinding(Object contract, JvmBinding binding,
                            SofaRuntimeContext sofaRuntimeContext) {
        binding.setDestroyed(true);
    }

    @Override
    public BindingType getBindingType() {
        return JvmBinding.JVM_BINDING_TYPE;
    }

    @Override
    public Class<JvmBinding> getBindingClass() {
        return JvmBinding.class;
    }
}
