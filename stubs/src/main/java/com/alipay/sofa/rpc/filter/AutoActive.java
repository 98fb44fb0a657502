/* Stand-in for the RPC core's mark of a filter or router that joins every chain of its side by itself. */
package com.alipay.sofa.rpc.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface AutoActive {

    boolean providerSide() default false;

    boolean consumerSide() default false;
}
