/*
 * Contract for resolving registered schemas. Write lookups return a pair of the registered schema
 * id and the schema, while read lookups start from the writer's schema id and the class the reader
 * wants.
 */
package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.schema.Schema;
import com.alipay.sofa.sofamq.client.util.Pair;

public interface SchemaProvider {

    <T> boolean validateCompatibility(String topic, Class<T> tClass, boolean read) throws SubjectNotExistException, SchemaNotExistException;

    <T> Schema getReadSchema(long writeId, Class<T> readClass) throws SchemaNotExistException;

    /**
     * Takes schema text directly; the overload below derives the schema from a class.
     */
    Pair<Long, Schema> getWriteSchema(String topic, String schemaJson) throws SchemaNotExistException;

    Pair<Long, GenericSchema> getGenericWriteSchema(String topic, String schemaJson) throws SchemaNotExistException;

    <T> Pair<Long, Schema> getWriteSchema(String topic, Class<T> tClass) throws SchemaNotExistException;

    /**
     * Releases whatever the provider holds for remote lookups.
     */
    void close() throws Exception;
}
