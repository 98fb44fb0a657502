/*
 * Turns Avro binary bytes back into objects through Avro reflection, reusing one BinaryDecoder per
 * thread across all decoder instances to avoid allocating a decoder per call.
 */
package com.alipay.openmeta.common;

import com.alipay.openmeta.exception.DecodeException;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectDatumReader;

public class AvroDecoder<T> implements Decoder<T> {

    private ReflectDatumReader<T> reader;

    /**
     * Static and thread-local, so every AvroDecoder on a thread shares one decoder that the
     * factory re-points at each new byte array.
     */
    private static final ThreadLocal<BinaryDecoder> decoders      = new ThreadLocal<BinaryDecoder>();

    public AvroDecoder(Schema reader) {
        this.reader = new ReflectDatumReader(reader);
    }

    /**
     * With a separate writer schema, Avro resolves data written under the writer schema into the
     * shape of the reader schema.
     */
    public AvroDecoder(Schema writer, Schema reader) {
        this.reader = new ReflectDatumReader(writer, reader);
    }

    @Override
    public T decode(byte[] bytes) {
        try {
            BinaryDecoder decoderCache = decoders.get();
            BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(bytes, decoderCache);
            // Only the first call on a thread stores the decoder; later calls pass the cached one
            // to be reused.
            if (decoderCache == null) {
                decoders.set(decoder);
            }
            // Passing null as the reuse object makes Avro build a fresh instance for each decode.
            return reader.read(null, decoder);
        } catch (Exception e) {
            throw new DecodeException("decode failed", e);
        }
    }
}
