/*
 * Holds several field validators and applies them to an object's public fields by name through
 * reflection. validate looks up a validator for each field with getFieldValidator and stops at the
 * first field that fails. Every validator added must be an AbstractSingleFieldValidator, since the
 * lookup casts each one.
 */
package com.alipay.openmeta.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * the field validator list impl
 * 
 */
public class FieldValidatorListImpl implements FieldValidatorList {
	/**
	 * Created lazily on the first addValidator, so a list with nothing added has null here and
	 * every lookup or match returns null or false.
	 */
	private List<FieldValidator> fieldValidators;

    @Override
    public FieldValidator getFieldValidator(String fieldName) {
        if (fieldValidators == null) {
            return null;
        }
        for (FieldValidator validator : fieldValidators) {
            // The first validator whose match accepts the name wins, so insertion order decides
            // between overlapping rules.
            AbstractSingleFieldValidator singleFieldValidator = (AbstractSingleFieldValidator)validator;
            if (singleFieldValidator.match(fieldName)) {
                return validator;
            }
        }
        return null;
    }

    @Override
	public synchronized boolean addValidator(FieldValidator fieldValidator) {
    	// Synchronized so two threads adding at once cannot both create the list and lose an
    	// entry.
    	if(fieldValidators == null)	fieldValidators = new ArrayList<FieldValidator>();
        return fieldValidators.add(fieldValidator);
	}

	@Override
	public boolean validate(Object data) {
        // getFields returns only public fields, including inherited ones; a null object throws
        // NullPointerException here.
        Class<?> clazz = data.getClass();
        for (Field field : clazz.getFields()) {
            FieldValidator fieldValidator = getFieldValidator(field.getName());
            field.setAccessible(true);
            if (fieldValidator != null) {
                try {
                    boolean success = fieldValidator.validate(field.get(data));
                    if (!success) {
                        return false;
                    }
                } catch (Exception e) {
                    // A reflection error or an exception from a validator counts as a failed check
                    // rather than propagating.
                    return false;
                }
            }
        }
        return true;
	}

    @Override
    public boolean match(String field) {
        if (fieldValidators == null) {
            return false;
        }
        for (FieldValidator validator : fieldValidators) {
            // True if any contained validator accepts the field name.
            if (validator.match(field)) return true;
        }
        return false;
    }
}
