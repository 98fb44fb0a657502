package com.alipay.openmeta.common;

import java.util.List;

import org.apache.avro.Schema;

/**
 * Compatibility check to check schema evolution method
 */
public interface SchemaCompatibilityCheck {

    /**
     * Whether the populated schema is compatible with the older schema or not.
     * 
     * @param from    the older schema
     * @param to      the populated schema
     * @param strategy the compatibility strategy
     * @return `true` if it is compatible, otherwise `false`
     */
    boolean isCompatible(Schema from, Schema to, CompatibilityStrategy strategy);

    /**
     * Whether the populated schema is compatible with all the older schemas or not.
     *
     * @param from    the older schemas
     * @param to      the populated schema
     * @param strategy the compatibility strategy
     * @return `true` if it is compatible, otherwise `false`
     */
    boolean isCompatible(List<Schema> from, Schema to, CompatibilityStrategy strategy);

    /**
     * Business value representing type of a schema.
     * 
     * @return the business value of schema type
     */
    SchemaType schemaType();
}
