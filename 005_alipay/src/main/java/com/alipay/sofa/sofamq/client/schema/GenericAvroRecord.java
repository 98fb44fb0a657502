/*
 * Wraps an Avro generic record with its schema and the field list supplied by the caller, and
 * reads values by field name. Values are returned as Avro holds them, except that a top-level Utf8
 * string is turned into a String.
 */
package com.alipay.sofa.sofamq.client.schema;

import io.openmessaging.api.schema.Field;
import io.openmessaging.api.schema.GenericRecord;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.util.Utf8;

/**
 * An Avro record read or built by field name; Avro strings come back as String.
 */
public class GenericAvroRecord implements GenericRecord {

    private final Schema                                  schema;

    private final List<Field>                             fields;

    private final org.apache.avro.generic.GenericRecord record;

    public GenericAvroRecord(Schema schema, List<Field> fields, org.apache.avro.generic.GenericRecord record) {
        // All three are stored as given; the field list is neither copied nor checked against the
        // schema.
        this.schema = schema;
        this.fields = fields;
        this.record = record;
    }

    /**
     * The record's Avro type name, e.g. "com.example.Order".
     */
    @Override
    public String getSchemaId() {
        // This is the schema's namespace-qualified name, not a numeric schema registry id.
        return schema.getFullName();
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    @Override
    public Object getField(Field field) {
        // Only the field's name is used to look up the value, never its position.
        return getField(field.getName());
    }

    @Override
    public Object getField(String fieldName) {
        Object value = record.get(fieldName);
        // Only a direct Utf8 value is converted. Strings nested inside arrays, maps or records
        // come back in Avro's own types.
        return value instanceof Utf8 ? value.toString() : value;
    }

    public Schema getSchema() {
        return schema;
    }

    public org.apache.avro.generic.GenericRecord getAvroRecord() {
        // This exposes the mutable underlying record, so changes made through it are visible to
        // getField.
        return record;
    }
}
