/*
 * Scans the fields of a class and turns each field annotation that describes a REST client
 * reference into a ReferenceDefinition. Two annotation styles are read: a direct RestReference,
 * whose value class is instantiated to supply id, base path, interface and invoke type, and any
 * annotation whose own type carries RestReferenceAnnotation, whose attributes and per-method
 * settings are copied. Each definition is handed to every injected post processor and only then
 * validated, so validation sees what the processors left. Validation failures surface as
 * IllegalArgumentException from Guava Preconditions; a failure to instantiate the direct style's
 * class surfaces as RestReferenceAnnotationParsingException.
 */
package com.alipay.sofa.rest.client.reference.parsing;

import com.alipay.sofa.rest.api.client.annotation.RestReferenceAnnotation;
import com.alipay.sofa.rest.api.client.annotation.direct.RestReference;
import com.alipay.sofa.rest.client.reference.MethodMetadata;
import com.alipay.sofa.rest.client.reference.Parameter;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.common.utils.RestClassUtil;
import com.alipay.sofa.rest.spi.client.ReferenceDefinitionPostProcessor;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Set;

/**
 * annotation reference parser
 *
 */
public class AnnotationReferenceDefinitionParser {

    /**
     * provides a means to hook reference definition process
     */
    private Set<ReferenceDefinitionPostProcessor> referenceDefinitionPostProcessors;

    /**
     * set reference definition post processor by guice
     *
     * @param referenceDefinitionPostProcessors definition post processors
     */
    @Inject(optional = true)
    public void setReferenceDefinitionPostProcessors(
                                                     Set<ReferenceDefinitionPostProcessor> referenceDefinitionPostProcessors) {
        // Injection is optional: with no binding Guice skips this setter, the field stays null,
        // and resolveReferenceAnnotatedField then runs no processors.
        this.referenceDefinitionPostProcessors = referenceDefinitionPostProcessors;
    }

    /**
     * analyze client service reference of a class
     *
     * @param beanClass target class being analyzed
     * @return set of resolved reference definition, should not be null
     */
    public Set<ReferenceDefinition> analyzeClientReference(Class<?> beanClass) {
        // Collected in a hash set, so definitions that are equal under ReferenceDefinition's
        // equals collapse into one; a class with no reference annotations yields an empty set, not
        // null.
        Set<ReferenceDefinition> results = Sets.newHashSet();
        Field[] fields = RestClassUtil.getAllFields(beanClass);
        if (fields != null) {
            for (Field field : fields) {
                // Every annotation on the field is tried, so one field carrying two reference
                // annotations yields two definitions.
                Annotation[] anns = field.getDeclaredAnnotations();
                for (Annotation ann : anns) {
                    ReferenceDefinition definition = resolveReferenceAnnotatedField(new AnnotationParseContext(
                        beanClass, field, ann));
                    // Null means the annotation matched neither reference style and is ignored.
                    if (definition != null) {
                        results.add(definition);
                    }
                }
            }
        }
        return results;
    }

    /**
     * parse a field annotated by {@link com.alipay.sofa.rest.api.client.annotation.direct.RestReference}
     *
     * @param parseContext parsing context
     * @return client service reference
     */
    private ReferenceDefinition resolveReferenceAnnotatedField(AnnotationParseContext parseContext) {

        ReferenceDefinition metadata = doResolveRestReferenceAnnotation(parseContext
            .getAnnotation());
        if (metadata == null) {
            return null;
        }

        // Processors run before validation, so a processor may fill in or change the interface
        // type that the checks below inspect.
        if (referenceDefinitionPostProcessors != null) {
            for (ReferenceDefinitionPostProcessor referenceDefinitionPostProcessor : referenceDefinitionPostProcessors) {
                referenceDefinitionPostProcessor.postProcessAfterParsedReferenceDefinition(metadata);
            }
        }

        // Throws IllegalArgumentException on a missing interface, a field type mismatch or a
        // non-REST interface, which aborts analyzeClientReference for the whole class.
        validReferenceMetadata(metadata, parseContext);

        return metadata;
    }

    /**
     * parse a field annotated by {@link RestReferenceAnnotation}
     *
     * @param annotation annotation
     * @return return the client reference
     */
    public ReferenceDefinition doResolveRestReferenceAnnotation(Annotation annotation) {

        if (annotation == null) {
            return null;
        }

        // Stays null when neither style matches; that null is what the caller treats as "not a
        // reference".
        ReferenceDefinition metadata = null;
        //handle the direct style, the explicit given ServiceReference ,
        // newInstance a class which extends the ServiceReference
        if (annotation instanceof RestReference) {
            final RestReference rr = (RestReference) annotation;
            metadata = new ReferenceDefinition();
            try {
                // Needs a no-arg constructor that newInstance can call; that failure, and any
                // exception thrown by the accessors below, is wrapped in
                // RestReferenceAnnotationParsingException. This style sets neither fixed port nor
                // unique id.
                RestReference.ServiceReference sr = rr.value().newInstance();
                metadata.setId(sr.id());
                metadata.setBasePath(sr.basePath());
                metadata.setItf(sr.interfaceType());
                RestReference.ServiceReference.Param param = sr.param();
                metadata.setReferenceParam(new Parameter());
                metadata.getReferenceParam().setInvokeType(param.invokeType());
                return metadata;
            } catch (Throwable e) {
                throw new RestReferenceAnnotationParsingException(e);
            }
        }

        //handle self's annotation
        if (annotation.annotationType().isAnnotationPresent(RestReferenceAnnotation.class)) {
            final RestReferenceAnnotation rra = annotation.annotationType().getAnnotation(
                RestReferenceAnnotation.class);
            metadata = new ReferenceDefinition();
            metadata.setId(rra.id());
            metadata.setBasePath(rra.basePath());
            // ProxyActivator treats -1 as "no fixed port" and applies any other value to the web
            // target.
            metadata.setFixedPort(rra.fixedPort());
            metadata.setUniqueId(rra.uniqueId());
            metadata.setItf(rra.interfaceType());

            Parameter parameter = new Parameter();
            metadata.setReferenceParam(parameter);
            parameter.setInvokeType(rra.param().invokeType());

            RestReferenceAnnotation.Method[] mtds = rra.methods();
            if (mtds != null) {
                for (RestReferenceAnnotation.Method mtd : mtds) {
                    // Entries with an empty name are skipped; named ones are registered so
                    // SmartMethodInvoker can look them up by method name.
                    if (!Strings.isNullOrEmpty(mtd.name())) {
                        MethodMetadata mtdmd = new MethodMetadata();
                        mtdmd.setName(mtd.name());
                        RestReferenceAnnotation.Param param = mtd.param();
                        Parameter mtdParam = new Parameter();
                        mtdParam.setInvokeType(param.invokeType());
                        mtdmd.setMtdParam(mtdParam);
                        metadata.registerMethodMetadata(mtdmd);
                    }
                }
            }
            return metadata;
        }

        return metadata;
    }

    /**
     * check if resolved rest reference is valid
     *
     * @param ref     the instance of the reference
     * @param parseContext annotation parsing context
     */
    protected void validReferenceMetadata(ReferenceDefinition ref, AnnotationParseContext parseContext) {

        if (ref == null) {
            return;
        }

        // Each check formats the parse context into its message so the failing class, field and
        // annotation can be identified.
        Preconditions.checkArgument(ref.getItf() != null,
            "The interfaceType property of %s must not be blank for now!", parseContext);

        // Identity comparison: the field must be declared exactly as the interface type, not a
        // supertype or subtype of it.
        Preconditions.checkArgument(ref.getItf() == parseContext.getAnnotatedField().getType(),
            "Interface Type does not match Field Type !%s", parseContext);

        Preconditions.checkArgument(RestClassUtil.isRestInterface(ref.getItf()),
            "The interfaceType is not restfully annotated!", parseContext);
    }
}
