/*
 * Builds 64-bit schema ids by placing a range-checked prefix in the top byte and OR-ing in a
 * per-call sequence that subclasses supply through createSequence.
 */
package com.alipay.openmeta.common;

public abstract class AbstractSchemaIdGenerator implements SchemaIdGenerator {

    public static final int MIN_ID_PREFIX      = 0x01;
    public static final int MAX_ID_PREFIX      = 0x7F;
    public static final int PREFIX_OFFSET      = 8 * 7;
    public static final int SEQUENCE_OFFSET    = 8 * 4;

    private final long idPrefix;

    public AbstractSchemaIdGenerator(int idPrefix) {
        if (idPrefix < MIN_ID_PREFIX || idPrefix > MAX_ID_PREFIX) {
            throw new IllegalArgumentException("Effective range: (0, 127], given: " + idPrefix);
        }
        // Shifting by 56 bits puts the prefix in the highest byte; e.g. prefix 3 becomes
        // 0x0300000000000000, and a sequence of 42 then yields 0x030000000000002A.
        this.idPrefix = ((long) idPrefix << PREFIX_OFFSET);
    }

    @Override
    public long generateId() {
        return idPrefix | createSequence();
    }

    protected abstract int createSequence();
}
