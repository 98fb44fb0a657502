/*
 * Deprecated field annotation that names a ServiceReference subclass instead of listing values.
 * The subclass must override basePath and interfaceType. It may override id, which is empty by
 * default, and param, which by default returns one shared SYNC instance.
 */
package com.alipay.sofa.rest.api.client.annotation.direct;

import com.alipay.sofa.rest.api.client.reference.InvokeType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 此注解已经过期
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface RestReference {

    /**
     * {@link ServiceReference}.
     */
    Class<? extends ServiceReference> value();

    /**
     * rest引用定义
     */
    public static abstract class ServiceReference {

        public String id() {
            return "";
        }

        public abstract String basePath();

        public abstract Class<?> interfaceType();

        public Param param() {
            return Param.DEFAULT;
        }

        public static final class Param {

            private final InvokeType invokeType;

            /**
             * This shared instance is returned by param() unless that method is overridden; its
             * only field is final, so it cannot change after construction.
             */
            public static final Param DEFAULT = new Param(InvokeType.SYNC);

            public Param(InvokeType invokeType) {
                this.invokeType = invokeType;
            }

            public InvokeType invokeType() {
                return invokeType;
            }
        }
    }

}
