package com.alipay.openmeta.common;

import com.alipay.openmeta.schema.AvroSchema;
import com.alipay.openmeta.schema.Schema;
import com.alipay.openmeta.utils.Arguments;

import java.io.UnsupportedEncodingException;

public class SchemaUtils {

    public static Schema<?> getSchema(final SchemaInfo schemaInfo) {
        // only Avro schemas are created here
        return new AvroSchema<>(schemaInfo);
    }

    /**
     * Converts a string into a byte array.
     *
     * @return the byte array
     */
    public static byte[] toBytes(String schema) {
        Arguments.requireNotEmpty(schema, "schema");
        try {
            // Every JVM must support UTF-8, so the catch below cannot run.
            return schema.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // can not happened here
            throw new RuntimeException(String.format("can not happened here, schema=%s", schema));
        }
    }

    /**
     * Converts a byte array into a string.
     *
     * @return the string presentation
     */
    public static String fromBytes(byte[] bytes) {
        Arguments.requireNotNull(bytes, "bytes");
        try {
            // Uses UTF-8 to match toBytes, so the two convert strings and bytes back and forth.
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // can not happened here
            throw new RuntimeException(String.format("can not happened here, bytes=%s", bytes));
        }
    }
}
