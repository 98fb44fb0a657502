/*
 * Collects field values into one mutable Avro record created against the schema's Avro schema.
 * build validates the whole record and wraps it, together with the schema's field list, as a
 * GenericAvroRecord.
 */
package com.alipay.sofa.sofamq.client.schema;

import io.openmessaging.api.schema.GenericRecord;

import org.apache.avro.generic.GenericData;

/**
 * Builds a record of a generic Avro schema; Avro checks each field against the schema.
 */
public class AvroRecordBuilderImpl implements GenericRecordBuilder {

    private final GenericAvroSchema            schema;

    private final GenericData.Record           record;

    public AvroRecordBuilderImpl(GenericAvroSchema schema) {
        this.schema = schema;
        this.record = new GenericData.Record(schema.getAvroSchema());
    }

    @Override
    public GenericRecordBuilder set(String fieldName, Object value) {
        // Avro's put by name throws AvroRuntimeException for a name the schema lacks, so an
        // unknown field fails here and not at build.
        record.put(fieldName, value);
        return this;
    }

    @Override
    public GenericRecord build() {
        // Validation happens only here, so a wrong value type or an unset field whose schema does
        // not allow null is caught at build time.
        if (!GenericData.get().validate(schema.getAvroSchema(), record)) {
            throw new IllegalStateException("record does not match its schema: " + record);
        }
        // The same record instance is wrapped without a copy, so set calls made after build also
        // change the built record.
        return new GenericAvroRecord(schema.getAvroSchema(), schema.getFields(), record);
    }
}
