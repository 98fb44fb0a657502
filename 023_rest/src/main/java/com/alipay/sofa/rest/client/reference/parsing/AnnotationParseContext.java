package com.alipay.sofa.rest.client.reference.parsing;

import com.google.common.base.MoreObjects;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * context related to annotation parsing logic
 *
 */
public class AnnotationParseContext {

    //CHECKSTYLE:OFF

    /** target class which is analyzed */
    private Class<?>   targetClass;

    /** field which annotation is present on*/
    private Field      annotatedField;

    /** annotation object */
    private Annotation annotation;

    /**
     * One context is built per field and annotation pair, so a field with several annotations gets
     * several contexts.
     */
    public AnnotationParseContext(Class<?> clazz, Field f, Annotation ann) {
        this.targetClass = clazz;
        this.annotatedField = f;
        this.annotation = ann;
    }

    @Override
    public String toString() {
        // This text is what the validation messages print to name the failing class, field and
        // annotation.
        return MoreObjects.toStringHelper(this).add("targetClass", targetClass)
            .add("annotatedField", annotatedField).add("annotation", annotation).toString();
    }

    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    Class<?> getTargetClass() {
        return targetClass;
    }

    /**
     * The field's declared type must match the referenced interface exactly; see
     * validReferenceMetadata.
     */
    Field getAnnotatedField() {
        return annotatedField;
    }

    Annotation getAnnotation() {
        return annotation;
    }
    //CHECKSTYLE:ON
}
