/*
 * Wraps an Avro record schema as a generic schema, exposing its fields and a matching encoder and
 * decoder, all built once at construction. The SchemaInfo constructor parses the schema text
 * first. Records built through newGenericRecordBuilder are encoded and decoded through this same
 * pair.
 */
package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.common.Decoder;
import com.alipay.openmeta.common.Encoder;
import com.alipay.openmeta.common.SchemaInfo;
import com.alipay.openmeta.schema.StructSchema;
import com.alipay.sofa.sofamq.client.util.Converter;

import io.openmessaging.api.schema.Field;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;

public class GenericAvroSchema extends StructSchema<GenericAvroRecord> implements GenericSchema<GenericAvroRecord> {

    /**
     * Filled once in the constructor; getFields returns this list itself, not a copy.
     */
    private List<Field>                     fields;

    private final org.apache.avro.Schema    schema;

    private final Encoder<GenericAvroRecord> encoder;

    private final Decoder<GenericAvroRecord> decoder;

    public GenericAvroSchema(SchemaInfo schemaInfo){
        this(new Schema.Parser().parse(schemaInfo.getSchema()));
    }

    public GenericAvroSchema(org.apache.avro.Schema schema){
        this.schema = schema;
        this.fields = new ArrayList<>();
        // Avro rejects getFields on a schema that is not a record, so a non-record schema fails
        // here.
        for (org.apache.avro.Schema.Field field : schema.getFields()) {
            fields.add(Converter.toField(field));
        }
        this.encoder = new GenericAvroRecordEncoder(schema);
        // No writer schema is passed, so decoded bytes must have been written with this exact
        // schema.
        this.decoder = new GenericAvroRecordDecoder(schema);
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    @Override
    public GenericRecordBuilder newGenericRecordBuilder() {
        // The builder is tied to this schema instance and its field list.
        return new AvroRecordBuilderImpl(this);
    }

    @Override
    protected Encoder<GenericAvroRecord> encoder() {
        return encoder;
    }

    @Override
    protected Decoder<GenericAvroRecord> decoder() {
        return decoder;
    }

    public org.apache.avro.Schema getAvroSchema() {
        return schema;
    }

}
