/*
 * Fixed-width scalar schema that maps an Integer to exactly four big-endian bytes and back.
 */
package com.alipay.openmeta.schema;

import java.nio.ByteBuffer;

public class IntSchema implements Schema<Integer> {

    /**
     * Validate by byte length
     */
    @Override
    public boolean validate(final byte[] bytes) {
        return bytes.length == 4;
    }

    @Override
    public Integer decode(final byte[] bytes) {
        // Decode needs exactly four bytes: more than four makes put throw BufferOverflowException,
        // and fewer makes getInt throw BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.put(bytes);
        buf.flip();
        return buf.getInt();
    }

    @Override
    public byte[] encode(final Integer data) {
        // Uses ByteBuffer's default big-endian order, so 1 encodes as {0, 0, 0, 1}. A null Integer
        // throws NullPointerException when it is unboxed.
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.putInt(data);
        buf.flip();
        return buf.array();
    }

    @Override
    public boolean isStructSchema() {
        return false;
    }
}
