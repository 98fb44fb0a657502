package com.alipay.sofa.sofamq.client.codec;

import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.sofa.sofamq.client.schema.SchemaProvider;

import io.openmessaging.api.Message;
import io.openmessaging.api.exception.OMSRuntimeException;

/**
 * Decodes into one payload class: byte[] is the body as is; any other class is read with the schema the message was
 * written with (its "__SCHEMA.ID"), resolved against the class by the schema provider.
 */
public class SpecificDecoder<T> implements MessageDecoder<T> {

    private final Class<T>       clazz;

    private final SchemaProvider schemaProvider;

    public SpecificDecoder(Class<T> clazz, SchemaProvider schemaProvider) {
        this.clazz = clazz;
        this.schemaProvider = schemaProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T decode(Message message) {
        if (byte[].class.equals(clazz)) {
            return (T) message.getBody();
        }
        String schemaId = message.getSystemProperties("__SCHEMA.ID");
        if (schemaId == null) {
            throw new OMSRuntimeException(String.format("message %s carries no schema id, it can not be read as %s",
                message.getMsgID(), clazz.getName()));
        }
        if (schemaProvider == null) {
            throw new OMSRuntimeException("schema is not enabled, " + clazz.getName() + " can not be read");
        }
        try {
            return (T) schemaProvider.getReadSchema(Long.parseLong(schemaId), clazz).decode(message.getBody());
        } catch (SchemaNotExistException e) {
            throw new OMSRuntimeException(e);
        }
    }
}
