/*
 * Serializes a GenericAvroRecord's underlying Avro record into Avro binary bytes with the schema
 * given at construction. Each thread reuses one output stream and one encoder bound to it, and the
 * stream is emptied after every call, whether or not encoding succeeded.
 */
package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.common.Encoder;
import com.alipay.openmeta.exception.EncodeException;

import java.io.ByteArrayOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

public class GenericAvroRecordEncoder implements Encoder<GenericAvroRecord> {

    private final GenericDatumWriter<GenericRecord>  writer;

    /**
     * Static, so these per-thread buffers are shared by all encoder instances on the same thread.
     */
    private static final ThreadLocal<BinaryEncoder>  encoders      = new ThreadLocal<BinaryEncoder>();

    private static final ThreadLocal<ByteArrayOutputStream> outputStreams = new ThreadLocal<ByteArrayOutputStream>();

    public GenericAvroRecordEncoder(Schema schema){
        this.writer = new GenericDatumWriter<GenericRecord>(schema);
    }

    @Override
    public byte[] encode(GenericAvroRecord data) {
        ByteArrayOutputStream output = getOrCreateOutputStream();
        BinaryEncoder encoder = getOrCreateEncoder(output);
        try {
            writer.write(data.getAvroRecord(), encoder);
            // The binary encoder buffers internally; without the flush the stream would be missing
            // the tail of the record.
            encoder.flush();
            // The bytes are copied out here, so the reset below does not touch the returned array.
            return output.toByteArray();
        } catch (Exception e) {
            throw new EncodeException(e);
        } finally {
            // Reset in finally so a failed write leaves no partial bytes in front of the next
            // record on this thread.
            output.reset();
        }
    }

    private ByteArrayOutputStream getOrCreateOutputStream() {
        ByteArrayOutputStream outputStreamCache = outputStreams.get();
        if (outputStreamCache == null) {
            outputStreamCache = new ByteArrayOutputStream();
            outputStreams.set(outputStreamCache);
        }
        return outputStreamCache;
    }

    private BinaryEncoder getOrCreateEncoder(ByteArrayOutputStream output) {
        BinaryEncoder encoderCache = encoders.get();
        // Given the cached encoder, the factory points it at this stream instead of allocating a
        // new one.
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(output, encoderCache);
        if (encoderCache == null) {
            encoders.set(encoder);
        }
        return encoder;
    }

}
