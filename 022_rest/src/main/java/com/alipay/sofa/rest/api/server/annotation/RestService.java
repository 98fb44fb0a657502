/*
 * Runtime type annotation that marks a REST service class; interfaceType is required and uniqueId
 * defaults to empty.
 */
package com.alipay.sofa.rest.api.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * rest-service
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestService {

    Class<?> interfaceType();

    /**
     * 由interfaceType和uniqueId唯一确定一个
     */
    String uniqueId() default "";
}
