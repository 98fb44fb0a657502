package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.schema.Schema;

import io.openmessaging.api.schema.Field;
import io.openmessaging.api.schema.GenericRecord;

import java.util.List;

/**
 * Schema for records addressed by field, with access to the field list and a builder for new
 * records.
 */
public interface GenericSchema<T extends GenericRecord> extends Schema<T> {

    /**
     * Returns the list of fields which are associated with this schema.
     *
     * @return the list of fields which are associated with this schema
     */
    List<Field> getFields();

    /**
     * Create a builder to build a generic record of this schema.
     *
     * @return the builder to build the generic record
     */
    GenericRecordBuilder newGenericRecordBuilder();

}
