/*
 * Turns a JSON rule string into a FieldValidator: a blank string gives the shared no-op validator,
 * a single rule gives that Groovy validator directly, and several rules are wrapped in a
 * FieldValidatorListImpl.
 */
package com.alipay.openmeta.common;

import com.alipay.openmeta.utils.Arguments;
import com.alipay.sofa.sofamq.com.shade.alibaba.fastjson.JSON;

import java.util.List;

/**
 * generator of field validator
 * 
 */
public class FieldValidatorFactory {

    public static FieldValidator fromRule(String rules) {
        if (Arguments.isBlank(rules)) {
            return NoopFieldValidator.instance();
        }

        // Expects a JSON array of rule objects; malformed JSON fails inside the JSON parser.
        List<GroovyFieldValidator> validators = fromJsonString(rules);
        // An empty array skips this branch and yields a list with no validators, which accepts
        // every object.
        if (validators.size() == 1) {
            return validators.get(0);
        }

        FieldValidatorList fieldValidatorList = new FieldValidatorListImpl();
        if (!Arguments.isBlank(rules)) {
            for (FieldValidator validator : validators) {
                fieldValidatorList.addValidator(validator);
            }
        }
        return fieldValidatorList;
    }

    /**
     * Inverse of toJsonString, so rules written by it can be read back here.
     */
    public static List<GroovyFieldValidator> fromJsonString(String validatorRules) {
        return JSON.parseArray(validatorRules, GroovyFieldValidator.class);
    }


    public static String toJsonString(List<GroovyFieldValidator> validators) {
        return JSON.toJSONString(validators);
    }
}
