package com.alipay.sofa.rest.client.reference.parsing;

/**
 * when parsing failure , throw exception
 *
 */
public class RestReferenceAnnotationParsingException extends RuntimeException {

    //CHECKSTYLE:OFF
    public RestReferenceAnnotationParsingException(Throwable e) {
        // Unchecked, so parsing failures propagate through analyzeClientReference without being
        // declared.
        super(e);
    }
    //CHECKSTYLE:ON

}
