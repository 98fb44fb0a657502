package org.springframework.osgi.context.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking references to OSGi services
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OsgiReference {

	/**
	 * This element indicates whether the reference is mandatory. 
	 */
	boolean required() default true;
}
