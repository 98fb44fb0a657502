/*
 * Avro-backed struct schema that parses JSON schema text from SchemaInfo once at construction and
 * keeps a matching encoder and decoder, which StructSchema calls for every encode, decode and
 * validate.
 */
package com.alipay.openmeta.schema;

import com.alipay.openmeta.common.AvroDecoder;
import com.alipay.openmeta.common.AvroEncoder;
import com.alipay.openmeta.common.Decoder;
import com.alipay.openmeta.common.Encoder;
import com.alipay.openmeta.common.SchemaInfo;
import org.apache.avro.Schema.Parser;

/**
 * Avro json schema implementation
 */
public class AvroSchema<T> extends StructSchema<T> {

    private Encoder<T> encoder;
    private Decoder<T> decoder;

    public AvroSchema(final SchemaInfo schemaInfo) {
        // Each field gets its own freshly parsed schema, since one Avro Parser instance refuses a
        // second definition of the same named type.
        this.encoder = new AvroEncoder<T>(new Parser().parse(schemaInfo.getSchema()));
        this.decoder = new AvroDecoder<T>(new Parser().parse(schemaInfo.getSchema()));
    }

    /**
     * Data is encoded with the writer schema, and the decoder receives both the writer and the
     * reader schema, so bytes written with one version can be read as another.
     */
    public AvroSchema(final SchemaInfo writeSchema, final SchemaInfo readSchema) {
        final org.apache.avro.Schema writer = new Parser().parse(writeSchema.getSchema());
        final org.apache.avro.Schema reader = new Parser().parse(readSchema.getSchema());
        this.encoder = new AvroEncoder<T>(writer);
        this.decoder = new AvroDecoder<T>(writer, reader);
    }

    @Override
    protected Encoder<T> encoder() {
        return encoder;
    }

    @Override
    protected Decoder<T> decoder() {
        return decoder;
    }
}
