/*
 * Serializes objects to Avro binary via reflection, keeping one output stream and one
 * BinaryEncoder per thread so repeated encodes reuse the same buffers. Each call writes into the
 * thread's stream, flushes the encoder, copies the bytes out, then empties the stream. Any failure
 * is rethrown as EncodeException.
 */
package com.alipay.openmeta.common;

import com.alipay.openmeta.exception.EncodeException;

import java.io.ByteArrayOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectDatumWriter;

public class AvroEncoder<T> implements Encoder<T> {

    private ReflectDatumWriter<T> writer;

    private static final ThreadLocal<BinaryEncoder> encoders      = new ThreadLocal<BinaryEncoder>();
    /**
     * Both thread-local caches are static, so all AvroEncoder instances on one thread write
     * through the same stream and encoder.
     */
    private static final ThreadLocal<ByteArrayOutputStream> outputStreams = new ThreadLocal<ByteArrayOutputStream>();

    public AvroEncoder(Schema schema) {
        writer = new ReflectDatumWriter<T>(schema);
    }

    @Override
    public byte[] encode(T data) {
        ByteArrayOutputStream outputStream = getOrCreateOutputStream();
        byte[] bytes;
        try {
            BinaryEncoder encoder = getOrCreateEncoder(outputStream);
            writer.write(data, encoder);
            // The binary encoder buffers internally; without this flush the stream could hold only
            // part of the record when it is copied.
            encoder.flush();
            bytes = outputStream.toByteArray();
        } catch (Exception e) {
            throw new EncodeException("encode failed", e);
        } finally {
            // Resetting in finally empties the shared stream even after a failure, so the next
            // encode on this thread does not prepend stale bytes.
            outputStream.reset();
        }
        return bytes;
    }

    private ByteArrayOutputStream getOrCreateOutputStream() {
        ByteArrayOutputStream outputStreamCache = outputStreams.get();
        if (outputStreamCache == null) {
            outputStreamCache = new ByteArrayOutputStream();
            outputStreams.set(outputStreamCache);
        }
        return outputStreamCache;
    }

    private BinaryEncoder getOrCreateEncoder(ByteArrayOutputStream outputStream) {
        BinaryEncoder encoderCache = encoders.get();
        // Reuse is sound because each thread always passes the same stream object here, so the
        // cached encoder stays bound to the right target.
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(outputStream, encoderCache);
        if (encoderCache == null) {
            encoders.set(encoder);
        }
        return encoder;
    }
}
