package com.alipay.openmeta.common;

/**
 * the field verification rules list
 * 
 */
public interface FieldValidatorList extends FieldValidator {

	/**
	 * return the verification rules for the data
	 * field verifier named dataField
	 * @param dataField
	 */
	FieldValidator getFieldValidator(String dataField);

	/**
	 * add validator
	 * @param validator
	 */
	boolean addValidator(FieldValidator validator);
	
}
