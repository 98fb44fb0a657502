/*
 * Supplies the numeric ids assigned to schemas.
 */
package com.alipay.openmeta.common;

public interface SchemaIdGenerator {

    long generateId();
}
