/*
 * Base for validators bound to one field name, where match compares that name exactly and
 * case-sensitively with the field, and a null name matches no field.
 */
package com.alipay.openmeta.common;

/**
 * A validator of the one field it is named for.
 */
public abstract class AbstractSingleFieldValidator implements FieldValidator {

    private String fieldName;

    public AbstractSingleFieldValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public boolean match(String field) {
        return fieldName != null && fieldName.equals(field);
    }
}
