package com.alipay.sofa.sofamq.client.schema;

import com.alipay.openmeta.client.OpenMetaClient;
import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaInfo;
import com.alipay.openmeta.common.SchemaType;
import com.alipay.openmeta.common.SerializationType;
import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.schema.AvroSchema;
import com.alipay.openmeta.schema.Schema;
import com.alipay.sofa.sofamq.client.util.Pair;

import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.schema.GenericRecord;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.avro.reflect.ReflectData;

/**
 * Fetches schemas from OpenMeta and caches them. Each cache entry is created once per key while
 * holding the lock on this, so a remote lookup happens only on a miss.
 */
public class OpenMetaBasedSchemaProvider implements SchemaProvider {

    /**
     * Outer key is the writer schema id; inner key is the reader class, since each class resolves
     * against the writer schema differently.
     */
    private final ConcurrentMap<Long, ConcurrentMap<Class, Schema>> readSchemaCache      = new ConcurrentHashMap<>();

    /**
     * Outer key is the topic; inner key is the class, so each topic resolves its own schema id.
     */
    private final ConcurrentMap<String, ConcurrentMap<Class, Pair<Long, Schema>>> writeSchemaCacheByClass = new ConcurrentHashMap<>();

    /**
     * Keyed by topic and schema text.
     */
    private final ConcurrentMap<String, Pair<Long, Schema>>         writeSchemaCacheByText     = new ConcurrentHashMap<>();

    /**
     * Generic counterpart of the text-keyed cache, also keyed by topic and schema text.
     */
    private final ConcurrentMap<String, Pair<Long, GenericSchema>> writeGenericSchemaCache = new ConcurrentHashMap<>();

    private final OpenMetaClient                                  openMetaClient;

    public OpenMetaBasedSchemaProvider(OpenMetaClient openMetaClient){
        this.openMetaClient = openMetaClient;
    }

    @Override
    public <T> boolean validateCompatibility(String topic, Class<T> tClass, boolean read)
            throws SubjectNotExistException, SchemaNotExistException {
        // A reader is checked against the old schemas, a writer against the latest one.
        org.apache.avro.Schema schema = ReflectData.get().getSchema(tClass);
        return read ? openMetaClient.checkReadCompatible(topic, SchemaType.AVRO, schema.toString())
                : openMetaClient.isCompatible(topic, SchemaType.AVRO, schema.toString());
    }

    @Override
    public <T> Schema getReadSchema(long writerSchemaUniqueId, Class<T> readerClass) throws SchemaNotExistException {
        ConcurrentMap<Class, Schema> cachedSchema = readSchemaCache.get(writerSchemaUniqueId);
        if (cachedSchema == null) {
            synchronized (this) {
                // Re-checked under the lock so two threads cannot install different maps and lose
                // each other's entries.
                cachedSchema = readSchemaCache.get(writerSchemaUniqueId);
                if (cachedSchema == null) {
                    cachedSchema = new ConcurrentHashMap<>();
                    readSchemaCache.put(writerSchemaUniqueId, cachedSchema);
                }
            }
        }
        Schema schema = cachedSchema.get(readerClass);
        if (schema == null) {
            synchronized (this) {
                schema = cachedSchema.get(readerClass);
                if (schema == null) {
                    // Runs while holding the provider lock, so a slow lookup blocks cache misses
                    // for every other key.
                    SchemaDetail schemaDetail = openMetaClient.getSchemaById(writerSchemaUniqueId);
                    // Only Avro is accepted. Failures here cache nothing, so the next call queries
                    // again.
                    if (schemaDetail.getType() != SchemaType.AVRO) {
                        throw new RuntimeException("unsupport schema type: "
                                + schemaDetail.getType().name());
                    }
                    SchemaInfo writeSchema = new SchemaInfo();
                    writeSchema.setId(schemaDetail.getUniqId());
                    writeSchema.setVersion(schemaDetail.getVersion());
                    writeSchema.setSerializationType(schemaDetail.getSerialization());
                    writeSchema.setSchemaType(schemaDetail.getType());
                    writeSchema.setSchema(schemaDetail.getContent());
                    // Only the exact GenericRecord class gets a generic schema built from the
                    // writer schema; any other class, subtypes included, goes through reflection.
                    if (readerClass == GenericRecord.class) {
                        schema = new GenericAvroSchema(writeSchema);
                    } else {
                        SchemaInfo readSchema = new SchemaInfo();
                        readSchema.setSerializationType(SerializationType.AVRO);
                        readSchema.setSchemaType(SchemaType.AVRO);
                        readSchema.setSchema(ReflectData.get().getSchema(readerClass).toString());
                        // Reader schema comes from reflection on the class and is resolved against
                        // the registered writer schema.
                        schema = new AvroSchema<T>(writeSchema, readSchema);
                    }

                    cachedSchema.put(readerClass, schema);
                }
            }
        }
        return schema;
    }

    @Override
    public Pair<Long, Schema> getWriteSchema(String topic, String schema) throws SchemaNotExistException {
        String cacheKey = topicKey(topic, schema);
        Pair<Long, Schema> cachedSchema = writeSchemaCacheByText.get(cacheKey);
        if (cachedSchema == null) {
            synchronized (this) {
                cachedSchema = writeSchemaCacheByText.get(cacheKey);
                if (cachedSchema == null) {
                    // A SchemaNotExistException propagates and leaves the cache empty for this
                    // text.
                    SchemaInfo schemaInfo = getSchemaInfo(topic, schema);
                    Schema schemaObj = new AvroSchema<>(schemaInfo);
                    cachedSchema = new Pair<>(schemaInfo.getId(), schemaObj);
                    writeSchemaCacheByText.put(cacheKey, cachedSchema);
                }
            }
        }
        return cachedSchema;
    }

    @Override
    public Pair<Long, GenericSchema> getGenericWriteSchema(String topic, String schema)
            throws SchemaNotExistException {
        String cacheKey = topicKey(topic, schema);
        Pair<Long, GenericSchema> cachedSchema = writeGenericSchemaCache.get(cacheKey);
        if (cachedSchema == null) {
            synchronized (this) {
                cachedSchema = writeGenericSchemaCache.get(cacheKey);
                if (cachedSchema == null) {
                    SchemaInfo schemaInfo = getSchemaInfo(topic, schema);
                    GenericSchema schemaObj = new GenericAvroSchema(schemaInfo);
                    cachedSchema = new Pair<>(schemaInfo.getId(), schemaObj);
                    writeGenericSchemaCache.put(cacheKey, cachedSchema);
                }
            }
        }
        return cachedSchema;
    }

    @Override
    public <T> Pair<Long, Schema> getWriteSchema(String topic, Class<T> tClass) throws SchemaNotExistException {
        ConcurrentMap<Class, Pair<Long, Schema>> classCache = writeSchemaCacheByClass.computeIfAbsent(topic,
                t -> new ConcurrentHashMap<>());
        Pair<Long, Schema> cachedSchema = classCache.get(tClass);
        if (cachedSchema == null) {
            synchronized (this) {
                cachedSchema = classCache.get(tClass);
                if (cachedSchema == null) {
                    String schemaContent = ReflectData.get().getSchema(tClass).toString();
                    SchemaInfo schemaInfo = getSchemaInfo(topic, schemaContent);
                    Schema schema = new AvroSchema<>(schemaInfo);
                    cachedSchema = new Pair<>(schemaInfo.getId(), schema);
                    classCache.put(tClass, cachedSchema);
                }
            }
        }
        return cachedSchema;
    }

    private static String topicKey(String topic, String schema) {
        return topic + '\u0000' + schema;
    }

    /**
     * Looks up the registered schema matching this content for the topic. Non-Avro types are
     * rejected with OMSRuntimeException.
     */
    private SchemaInfo getSchemaInfo(String topic, String schemaContent) throws SchemaNotExistException {
        SchemaDetail schemaDetail = openMetaClient.searchSchema(topic, schemaContent);
        if (schemaDetail.getType() != SchemaType.AVRO) {
            throw new OMSRuntimeException("unsupport schema type: " + schemaDetail.getType());
        }
        SchemaInfo schemaInfo = new SchemaInfo();
        schemaInfo.setId(schemaDetail.getUniqId());
        schemaInfo.setVersion(schemaDetail.getVersion());
        schemaInfo.setSerializationType(schemaDetail.getSerialization());
        schemaInfo.setSchemaType(schemaDetail.getType());
        schemaInfo.setSchema(schemaDetail.getContent());
        return schemaInfo;
    }

    @Override
    public void close() throws Exception {
        // Closes the client only; cached schemas stay in memory but can no longer be refreshed.
        openMetaClient.close();
    }
}
