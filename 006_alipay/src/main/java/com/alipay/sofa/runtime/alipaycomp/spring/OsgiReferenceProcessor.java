/*
 * Injects service proxies into bean fields annotated with @OsgiReference during the
 * property-population step of bean creation. For an annotated field, a reference typed by the
 * field's declared type is created with a JVM binding and registered with the runtime context. The
 * returned proxy is then written into the field reflectively, even when the field is private.
 * Static annotated fields are rejected with IllegalStateException. The property values come back
 * unchanged, and the container applies them afterwards.
 */
package com.alipay.sofa.runtime.alipaycomp.spring;

import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.binding.JvmBinding;
import com.alipay.sofa.runtime.service.component.Reference;
import com.alipay.sofa.runtime.service.component.impl.ReferenceImpl;
import com.alipay.sofa.runtime.service.helper.ReferenceRegisterHelper;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.osgi.context.annotation.OsgiReference;
import org.springframework.util.ReflectionUtils;

public class OsgiReferenceProcessor extends InstantiationAwareBeanPostProcessorAdapter {
    /**
     * This is the runtime context that every reference created here is registered against.
     */
    private SofaRuntimeContext sofaRuntimeContext;

    public OsgiReferenceProcessor(SofaRuntimeContext sofaRuntimeContext) {
        this.sofaRuntimeContext = sofaRuntimeContext;
    }

    @Override
    public PropertyValues postProcessPropertyValues(PropertyValues pvs, PropertyDescriptor[] pds,
                                                    final Object bean, String beanName)
                                                                                       throws BeansException {
        Class<?> beanClass = bean.getClass();

        // doWithFields also walks superclass fields, so annotated fields inherited from a parent
        // class are found as well.
        ReflectionUtils.doWithFields(beanClass, new ReflectionUtils.FieldCallback() {
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                OsgiReference osgiReference = field.getAnnotation(OsgiReference.class);
                if (osgiReference == null)
                    return;
                if (Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalStateException(
                        "OsgiReference doesn't support static fields");
                }
                // The whole bean is passed on, and processOsgiReference walks the fields again by
                // itself to do the injection.
                processOsgiReference(bean);
            }
        });
        return pvs;
    }

    private void processOsgiReference(final Object bean) {
        Class<?> beanClass = bean.getClass();
        ReflectionUtils.doWithFields(beanClass, new ReflectionUtils.FieldCallback() {
            @SuppressWarnings("rawtypes")
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                OsgiReference osgiReferenceAnnotation = field.getAnnotation(OsgiReference.class);
                if (osgiReferenceAnnotation == null)
                    return;
                if (Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalStateException(
                        "Osgi Reference doesn't support static fields");
                }
                // The field's declared type is used as the reference's interface type, so it
                // decides which interface the registered reference carries.
                Class<?> interfaceType = field.getType();
                Reference reference = new ReferenceImpl("", (Class) interfaceType,
                    InterfaceMode.api, true, false);
                reference.addBinding(new JvmBinding());
                Object targetProxy = ReferenceRegisterHelper.registerReference(reference,
                    sofaRuntimeContext);
                // makeAccessible allows private fields to be set, and setField turns reflection
                // access failures into unchecked exceptions.
                ReflectionUtils.makeAccessible(field);
                ReflectionUtils.setField(field, bean, targetProxy);
            }
        });
    }
}
