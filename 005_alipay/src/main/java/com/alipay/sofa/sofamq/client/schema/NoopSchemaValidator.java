/*
 * Needs no provider and makes no remote call; each method answers from fixed logic.
 */
package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.schema.Schema;
import com.alipay.sofa.sofamq.client.util.Pair;

/**
 * Schema validator for when schema is disabled: reads always pass, writes are unsupported.
 */
public class NoopSchemaValidator implements SchemaValidator {

    @Override
    public Pair<Long, Schema> validateWriteSchema(String topic, Class clazz){
        throw new UnsupportedOperationException("validate write schema is unsupported");
    }
    
    @Override
    public Pair<Long, GenericSchema> validateWriteGenericSchema(String topic, String schemaInfo) {
        throw new UnsupportedOperationException("validate write generic schema is unsupported");
    }

    @Override
    public boolean validateReadSchema(String topic, Class clazz) {
        // Returns true for any topic and class, including null, without checking anything.
        return true;
    }
}
