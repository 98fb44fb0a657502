/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A resource whose id is given at registration (Config) rather than on the class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DObject {
    String id() default "";
}
