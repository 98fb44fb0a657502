/*
 * A validator that accepts every value, shared as one instance for fields without rules.
 */
package com.alipay.openmeta.common;

/**
 * Noop verifier
 * 
 */
public class NoopFieldValidator extends AbstractSingleFieldValidator {

    /**
     * Bound to the placeholder field name "NOOP", which the superclass uses for name matching.
     */
    private static final FieldValidator NOOP_VALIDATOR = new NoopFieldValidator("NOOP");

    public NoopFieldValidator(String fieldName) {
        super(fieldName);
    }

	@Override
	public boolean validate(Object obj) {
		return true;
	}

	public static FieldValidator instance() {
	    return NOOP_VALIDATOR;
    }
}
