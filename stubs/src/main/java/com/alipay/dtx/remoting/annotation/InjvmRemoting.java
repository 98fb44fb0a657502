/* Stand-in for the transaction coordinator client's (com.alipay.dtx) marker of an action called in the same JVM. */
package com.alipay.dtx.remoting.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjvmRemoting {
}
