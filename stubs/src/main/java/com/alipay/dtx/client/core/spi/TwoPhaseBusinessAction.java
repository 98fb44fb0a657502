/* Stand-in for the transaction coordinator client's (com.alipay.dtx) TCC marker: names the action and its commit and rollback methods. */
package com.alipay.dtx.client.core.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TwoPhaseBusinessAction {

    String name();

    String commitMethod() default "commit";

    String rollbackMethod() default "rollback";
}
