/*
 * Splits a schema id into a prefix taken from its high bits and a sequence number taken from its
 * low 32 bits.
 */
package com.alipay.openmeta.utils;

import com.alipay.openmeta.common.AbstractSchemaIdGenerator;

public final class SchemaIdUtils {

    /**
     * Retrieve the prefix of given schema id
     */
    public static int getPrefixOfSchemaId(long schemaId) {
        return (int) (schemaId >> AbstractSchemaIdGenerator.PREFIX_OFFSET);
    }

    public static int getSequenceOfSchemaId(long schemaId) {
        // Same value as (int) schemaId: 0x0000000500000007 gives 7.
        return ((int) ((schemaId << 32) >> 32));
    }
}
