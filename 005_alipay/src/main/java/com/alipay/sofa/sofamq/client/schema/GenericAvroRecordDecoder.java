/*
 * Decodes Avro binary bytes into GenericAvroRecord values using a fixed reader schema, optionally
 * resolved against the schema the bytes were written with. The constructor converts the reader
 * schema's fields once, and every decoded record shares that same field list. Each thread keeps
 * one BinaryDecoder that is reused across calls and instances.
 */
package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.common.Decoder;
import com.alipay.openmeta.exception.DecodeException;
import com.alipay.sofa.sofamq.client.util.Converter;

import io.openmessaging.api.schema.Field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;

public class GenericAvroRecordDecoder implements Decoder<GenericAvroRecord> {

    private final GenericDatumReader<GenericRecord> reader;

    private final Schema                            schema;

    private final List<Field>                       fields;

    /**
     * Static, so one decoder per thread is shared by every instance of this class on that thread.
     */
    private static final ThreadLocal<BinaryDecoder> decoders = new ThreadLocal<BinaryDecoder>();

    public GenericAvroRecordDecoder(Schema schema){
        this(null, schema);
    }

    /**
     * With a writer schema, Avro maps data written in that layout onto the reader layout; with
     * null, the bytes must match the reader schema itself.
     */
    public GenericAvroRecordDecoder(Schema writerSchema, Schema readerSchema){
        this.schema = readerSchema;
        this.fields = new ArrayList<>();
        for (Schema.Field field : schema.getFields()) {
            fields.add(Converter.toField(field));
        }

        if (writerSchema == null) {
            this.reader = new GenericDatumReader<>(readerSchema);
        } else {
            this.reader = new GenericDatumReader<>(writerSchema, readerSchema);
        }
    }

    @Override
    public GenericAvroRecord decode(byte[] bytes) {
        try {
            BinaryDecoder decoderCache = decoders.get();
            BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(bytes, decoderCache);
            // Only the first call on a thread stores the decoder; later calls hand it back to the
            // factory for reuse.
            if (decoderCache == null) {
                decoders.set(decoder);
            }
            // Passing null asks the reader for a fresh record each time, so returned records never
            // share state.
            GenericRecord genericRecord = reader.read(null, decoder);
            return new GenericAvroRecord(schema, fields, genericRecord);
        } catch (IOException e) {
            // Truncated or malformed input surfaces as an IOException and is rethrown unchecked.
            throw new DecodeException(e);
        }
    }
}
