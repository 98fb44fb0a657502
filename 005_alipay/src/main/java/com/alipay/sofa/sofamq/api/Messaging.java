package com.alipay.sofa.sofamq.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to label classes using SofaMQ producers or consumers. Used at Class level
 *
 * <pre>
 * {@code
 *   @Component
 *   @Messaging
 *   public class TestSyncService {
 *
 *      @MessageProducer
 *      private Producer asyncProducer;
 *   }
 * }
 * </pre>
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Messaging {

}
