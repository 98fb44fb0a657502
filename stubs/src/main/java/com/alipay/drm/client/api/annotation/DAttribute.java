/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client.api.annotation;

import com.alipay.drm.client.policy.constants.DrmPolicyEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DAttribute {
    String globalScope() default "";

    DrmPolicyEnum policy() default DrmPolicyEnum.ROUTE_CLIENT;
}
