package com.alipay.openmeta.common;

/**
 * This class is used to validate whether a field value is correct.
 * 
 */
public interface FieldValidator {

    /**
     * check whether the parameter is legal according to the validate rules.
     * @param arg
     */
    boolean validate(Object arg);
    
    /**
     * return TRUE if the field match the verification rule defined in FieldValidator.
     * @param field
     */
    boolean match(String field);
}
