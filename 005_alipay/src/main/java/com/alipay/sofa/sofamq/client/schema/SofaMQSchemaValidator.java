/*
 * Validates producer and consumer payload types against registered schemas by delegating to a
 * SchemaProvider and turning its checked exceptions into unchecked ones. A null provider means
 * schema support is off: write checks then always fail, and read checks fail except for payload
 * types that need no schema.
 */
package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.schema.Schema;
import com.alipay.sofa.sofamq.client.exception.ConfigurationException;
import com.alipay.sofa.sofamq.client.util.Arguments;
import com.alipay.sofa.sofamq.client.util.Pair;

import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.schema.GenericRecord;

public class SofaMQSchemaValidator implements SchemaValidator {

    /**
     * May be null; each method checks this before delegating.
     */
    private SchemaProvider schemaProvider;

    public SofaMQSchemaValidator(SchemaProvider schemaProvider) {
        this.schemaProvider = schemaProvider;
    }

    @Override
    public Pair<Long, Schema> validateWriteSchema(String topic, Class clazz) {
        if (schemaProvider == null) {
            throw new IllegalStateException(String.format("schema is not enabled, topic=%s", topic));
        }
        try {
            return schemaProvider.getWriteSchema(topic, clazz);
        } catch (SchemaNotExistException e) {
            // A missing registration is reported as a configuration problem, naming the topic and
            // the class.
            throw new ConfigurationException(String.format("schema enabled and no schema registered for %s of class: %s",
                    topic, clazz.toString()), e);
        }
    }

    @Override
    public Pair<Long, GenericSchema> validateWriteGenericSchema(String topic, String schemaInfo) {
        if (schemaProvider == null) {
            throw new IllegalStateException(String.format("schema is not enabled, topic=%s", topic));
        }
        try {
            return schemaProvider.getGenericWriteSchema(topic, schemaInfo);
        } catch (SchemaNotExistException e) {
            // Same translation as for class-based writes, but the message carries the schema text
            // instead.
            throw new ConfigurationException(String.format("schema enabled and no schema registered for %s of schema: %s",
                    topic, schemaInfo), e);
        }
    }

    @Override
    public boolean validateReadSchema(String topic, Class clazz) {
        // A null class is rejected before any shortcut or provider check.
        Arguments.requireNotNull(clazz, "payloadClass");


        // Any GenericRecord implementation, and byte arrays below, pass without a provider, so
        // they work even with schema disabled.
        if (GenericRecord.class.isAssignableFrom(clazz)) {
            return true;
        }

        if (byte[].class.equals(clazz)) {
            return true;
        }

        // Placed after the shortcuts so that only typed payloads need schema enabled.
        if (schemaProvider == null) {
            throw new IllegalStateException(String.format("schema is not enabled, topic=%s", topic));
        }

        try {
            // Passing true selects the read-side compatibility check in the provider.
            return schemaProvider.validateCompatibility(topic, clazz, true);
        } catch (SubjectNotExistException e) {
            // Both lookup failures become the same subscribe error, with the cause kept.
            throw new OMSRuntimeException(String.format("subscribe topic(%s) exception", topic), e);
        } catch (SchemaNotExistException e) {
            throw new OMSRuntimeException(String.format("subscribe topic(%s) exception", topic), e);
        }
    }
}
