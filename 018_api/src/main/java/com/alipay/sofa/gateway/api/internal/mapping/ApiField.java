/*
 * Declares a field-only annotation kept at run time for reflection, with an optional string value
 * that defaults to empty.
 */
package com.alipay.sofa.gateway.api.internal.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 按照字段方式进行解析时使用的注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ApiField {
    String value() default "";
}
