package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.schema.Schema;
import com.alipay.sofa.sofamq.client.util.Pair;

/**
 * Checks whether a payload type can be produced or consumed on a topic. The write checks return
 * the registered schema id together with the schema.
 */
public interface SchemaValidator {

    /**
     * Validates if there is schema available for the write of the provided type.
     *
     * @param topic topic name
     * @param clazz clazz of pojo payload
     * @return Pair<SchemaId, Schema>
     */
    Pair<Long, Schema> validateWriteSchema(String topic, Class clazz);

    /**
     * Validates if there is schema available for the write of the provided type.
     *
     * @param topic topic name
     * @param schemaInfo schema info
     * @return Pair<SchemaId, GenericSchema>
     */
    Pair<Long, GenericSchema> validateWriteGenericSchema(String topic, String schemaInfo);

    /**
     * Validates if there is schema available for the read of the provided type.
     *
     * @param topic topic name
     * @param clazz clazz of pojo payload
     * @return whether read compatible or not
     */
    boolean validateReadSchema(String topic, Class clazz);

}
