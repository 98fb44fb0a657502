/*
 * Base for struct schemas: encode and decode go to the encoder() and decoder() that subclasses
 * supply, and validate works by trying a full decode.
 */
package com.alipay.openmeta.schema;

import com.alipay.openmeta.common.Decoder;
import com.alipay.openmeta.common.Encoder;
import com.alipay.openmeta.exception.DecodeException;

/**
 * Used by all struct serialize type, using "decoder" and "encoder" to implementation the encode and decode.
 */
public abstract class StructSchema<T> implements Schema<T> {
    @Override
    public T decode(final byte[] bytes) {
        return decoder().decode(bytes);
    }

    @Override
    public byte[] encode(final T data) {
        return encoder().encode(data);
    }

    @Override
    public boolean isStructSchema() {
        return true;
    }

    @Override
    public boolean validate(byte[] bytes) {
        // The decoded value is thrown away. Only DecodeException counts as invalid; any other
        // runtime exception from the decoder passes through to the caller.
        try {
            this.decode(bytes);
        } catch (DecodeException e) {
            return false;
        }

        return true;
    }

    protected abstract Encoder<T> encoder();

    protected abstract Decoder<T> decoder();
}
