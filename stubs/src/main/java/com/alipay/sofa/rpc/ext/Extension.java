/* Stand-in for the RPC core's mark of an implementation of an extension point: its name, order, and whether it
 * replaces another implementation of the same name. */
package com.alipay.sofa.rpc.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Extension {

    String value();

    int order() default 0;

    boolean override() default false;
}
