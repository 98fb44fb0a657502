/*
 * Meta-annotation, usable only on annotation types, that describes a REST client reference: its
 * id, base path, fixed port, interface and uniqueId. It also carries a reference-wide Param, plus
 * per-method Method entries that each hold their own Param. Unset values are marked by defaults:
 * empty strings, port -1, timeout -1 and SYNC invocation.
 */
package com.alipay.sofa.rest.api.client.annotation;

import com.alipay.sofa.rest.api.client.reference.InvokeType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于rest客户端注解定义REST引用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface RestReferenceAnnotation {

    /**
     * rest reference唯一标识
     */
    String id() default "";

    /**
     * rest base路径, 如 http://loaclhost:9999/test
     */
    String basePath() default "";

    /**
     * 指定使用哪个端口呼叫服务，默认为-1
     */
    int fixedPort() default -1;

    /**
     * rest reference接口类
     */
    Class<?> interfaceType();

    /**
     * 由interfaceType和uniqueId组成
     */
    String uniqueId() default "";

    /**
     * method 参数定义
     */
    Method[] methods() default { @Method };

    /**
     * rest客户端参数
     */
    Param param() default @Param;

    /**
     * By default methods() holds one Method with an empty name, so the array is not empty unless
     * it is set explicitly.
     */
    @interface Method {

        /**
         * 方法名
         */
        String name() default "";

        /**
         * rest客户端参数
         */
        Param param() default @Param;
    }

    @interface Param {

        /**
         * client连接超时时间
         */
        int connectionRequestTimeout() default -1;

        /**
         * 调用方式：同步、异步Future
         */
        InvokeType invokeType() default InvokeType.SYNC;
    }
}
