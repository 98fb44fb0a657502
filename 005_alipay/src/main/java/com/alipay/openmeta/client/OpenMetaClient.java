package com.alipay.openmeta.client;

import com.alipay.openmeta.common.CompatibilityStrategy;
import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaSummary;
import com.alipay.openmeta.common.SchemaType;
import com.alipay.openmeta.exception.CompatibilityException;
import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.utils.Pair;

import java.util.List;

/**
 * Client API of the metadata service. A subject groups int versions of a schema, and each schema
 * also has a long id unique across all subjects. getSubjectAndVersionBySchemaId maps that id back
 * to its subject and version. Lookups of an unknown subject raise SubjectNotExistException, and
 * lookups of an unknown schema raise SchemaNotExistException. registerSchemaIfNotExist and
 * updateOrRegisterMetadata may reject a schema with CompatibilityException. isCompatible tests a
 * definition against the latest schema only, while checkReadCompatible tests it against the old
 * schemas. Callers must call close() once they are done with the client.
 */
public interface OpenMetaClient {

    /**
     * Get the metadata by schema unique id
     *
     * @param schemaId the unique identity of schema
     * @return metadata detail info, including schema
     */
    SchemaDetail getSchemaById(long schemaId) throws SchemaNotExistException;

    /**
     * Get the subject and version of schema by global unique id
     *
     * @param schemaId the unique identity of schema
     * @return subject and version
     * @throws SchemaNotExistException
     */
    Pair<String, Integer> getSubjectAndVersionBySchemaId(long schemaId)
            throws SchemaNotExistException;

    /**
     * List All schema subject
     */
    List<String> getAllSubjects();

    /**
     *  List All schema subject versions
     * @throws SubjectNotExistException
     */
    List<Integer> getSchemaVersions(String subject) throws SubjectNotExistException;

    /**
     *  Delete a subject, and return the versions deleted
     * @throws SubjectNotExistException
     */
    List<Integer> deleteSubject(String subject) throws SubjectNotExistException;

    /**
     *  Return all the metadata versions for the subject
     * @throws SubjectNotExistException
     */
    SchemaSummary getSchemaSummary(String subject) throws SubjectNotExistException;

    /**
     * Get the metadata by subject and version
     *
     * @param subject the subject bind to metadata
     * @param version metadata version
     * @throws SubjectNotExistException
     * @throws SchemaNotExistException
     */
    SchemaDetail getSchemaBySubjectAndVersion(String subject, int version)
            throws SubjectNotExistException, SchemaNotExistException;

    /**
     * Register new metadata and return the unique identity globally.
     *
     * @param subject the subject bind to metadata
     * @param schemaDetail metadata content
     * @throws SubjectNotExistException
     * @throws CompatibilityException
     */
    long registerSchemaIfNotExist(String subject, SchemaDetail schemaDetail)
            throws SubjectNotExistException, CompatibilityException;

    /**
     * update the metadata
     * @throws CompatibilityException
     */
    SchemaSummary updateOrRegisterMetadata(SchemaSummary schemaSummary)
            throws CompatibilityException;

    /**
     * delete a schema in a subject by the version
     * @throws SchemaNotExistException
     * @throws SubjectNotExistException
     */
    int deleteSchemaBySubjectAndVersion(String subject, int version)
            throws SchemaNotExistException, SubjectNotExistException;

    /**
     * Test input schema is compatible with the latest schema
     *
     * @param subject          the schema subject
     * @param schemaType       the schema type
     * @param schemaDefinition the schema definition
     * @return true if compatible else false
     * @throws SubjectNotExistException
     * @throws SchemaNotExistException
     */
    boolean isCompatible(String subject, SchemaType schemaType, String schemaDefinition)
            throws SubjectNotExistException, SchemaNotExistException;

    /**
     * check the read compatible of new schema with the old schemas
     * @throws SubjectNotExistException
     * @throws SchemaNotExistException
     */
    boolean checkReadCompatible(String subject, SchemaType schemaType, String schemaDefinition)
            throws SubjectNotExistException, SchemaNotExistException;

    /**
     * Get the compatibility strategy of specified subject
     *
     * @param subject the schema subject
     * @return the compatibility strategy
     * @throws SubjectNotExistException
     */
    CompatibilityStrategy getCompatibilityStrategy(String subject)
            throws SubjectNotExistException;

    /**
     *  Update the compatibility strategy of specified subject
     * @param subject the schema subject to update
     * @param strategy  the compatibility strategy
     * @throws SubjectNotExistException
     */
    CompatibilityStrategy updateCompatibilityStrategy(String subject,
                                                      CompatibilityStrategy strategy)
            throws SubjectNotExistException;

    /**
     * Search the metadata by corpus
     *
     * @throws SchemaNotExistException
     */
    SchemaDetail searchSchema(String subject, String corpus) throws SchemaNotExistException;

    /**
     * Close the client after use it
     * @throws Exception
     */
    void close() throws Exception;
}
