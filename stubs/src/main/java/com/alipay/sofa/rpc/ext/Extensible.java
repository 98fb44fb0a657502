/* Stand-in for the RPC core's mark of an extension point loaded by name. */
package com.alipay.sofa.rpc.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Extensible {

    /** one shared instance per name */
    boolean singleton() default true;
}
