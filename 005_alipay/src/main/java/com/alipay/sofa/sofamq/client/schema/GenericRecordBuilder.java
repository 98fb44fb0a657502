package com.alipay.sofa.sofamq.client.schema;

import io.openmessaging.api.schema.GenericRecord;

/**
 * Builds a record of a generic schema field by field.
 */
public interface GenericRecordBuilder {

    GenericRecordBuilder set(String fieldName, Object value);

    GenericRecord build();
}
