/*
 * Exposes the OpenMetaClient operations by checking arguments with Arguments and delegating to the
 * matching protected request in AbstractOpenMetaClient, which does the HTTP work and status
 * mapping. Some methods also adapt types. Registration returns only the numeric id. Compatibility
 * checks wrap a schema type and text in a CompatibilityValidateRequest and return its boolean.
 * Strategy calls convert between CompatibilityStrategy constants and their names. getSchemaById,
 * getSubjectAndVersionBySchemaId, getAllSubjects and searchSchema pass their arguments on without
 * checks.
 */
package com.alipay.openmeta.client;

import com.alipay.openmeta.common.CompatibilityStrategy;
import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaSummary;
import com.alipay.openmeta.common.SchemaType;
import com.alipay.openmeta.data.CompatibilityConfig;
import com.alipay.openmeta.data.CompatibilityValidateRequest;
import com.alipay.openmeta.exception.CompatibilityException;
import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.utils.Arguments;
import com.alipay.openmeta.utils.Pair;

import java.util.List;

/**
 * Default OpenMeta client implement
 */
public class DefaultOpenMetaClient extends AbstractOpenMetaClient {

    /**
     * create a client
     * 
     * @param serverAddressing spec data server address config
     * @param options provide to configure client
     */
    public DefaultOpenMetaClient(ServerAddressing serverAddressing, ClientOption... options) {
        // All setup happens in the superclass: option handling, logger and selector fallbacks, and
        // HttpClient timeouts.
        super(serverAddressing, options);
    }

    @Override
    public SchemaDetail getSchemaById(long schemaId) throws SchemaNotExistException {
        return getSchemaById0(schemaId);
    }

    @Override
    public Pair<String, Integer> getSubjectAndVersionBySchemaId(long schemaId)
                                                                            throws SchemaNotExistException {
        return getSubjectAndVersionBySchemaId0(schemaId);
    }

    @Override
    public List<String> getAllSubjects() {
        return getAllSubjects0();
    }

    @Override
    public List<Integer> getSchemaVersions(String subject) throws SubjectNotExistException {
        Arguments.requireNotEmpty(subject, "subject");

        return getSchemaVersions0(subject);
    }

    @Override
    public List<Integer> deleteSubject(String subject) throws SubjectNotExistException {
        Arguments.requireNotEmpty(subject, "subject");

        return deleteSubject0(subject);
    }

    @Override
    public SchemaSummary getSchemaSummary(String subject) throws SubjectNotExistException {
        Arguments.requireNotEmpty(subject, "subject");

        return getMetadata0(subject);
    }

    @Override
    public SchemaDetail getSchemaBySubjectAndVersion(String subject, int version)
                                                                                 throws SubjectNotExistException,
                                                                                 SchemaNotExistException {
        Arguments.requireNotEmpty(subject, "subject");

        return getSchemaBySubjectAndVersion0(subject, version);
    }

    @Override
    public long registerSchemaIfNotExist(String subject, SchemaDetail schemaDetail)
                                                                                   throws CompatibilityException {
        Arguments.requireNotEmpty(subject, "subject");
        Arguments.requireNotNull(schemaDetail, "schemaDetail");

        // Only the id inside the returned SchemaId is exposed to callers.
        return registerSchemaIfNotExist0(subject, schemaDetail).getId();
    }

    @Override
    public SchemaSummary updateOrRegisterMetadata(SchemaSummary schemaBasicRestDO)
                                                                                  throws CompatibilityException {
        Arguments.requireNotNull(schemaBasicRestDO, "metadata");

        // The subject comes from inside the summary and picks the URL; only the summary object
        // itself is checked here.
        return updateOfRegisterSubject0(schemaBasicRestDO);
    }

    @Override
    public int deleteSchemaBySubjectAndVersion(String subject, int version)
                                                                           throws SchemaNotExistException,
                                                                           SubjectNotExistException {
        Arguments.requireNotEmpty(subject, "subject");

        return deleteSchemaBySubjectAndVersion0(subject, version);
    }

    @Override
    public boolean isCompatible(String subject, SchemaType schemaType, String schemaContent)
                                                                                            throws SubjectNotExistException,
                                                                                            SchemaNotExistException {
        Arguments.requireNotEmpty(subject, "subject");
        Arguments.requireNotNull(schemaType, "schemaType");
        Arguments.requireNotEmpty(schemaContent, "schemaContent");

        // The schema type is sent as the enum constant's name(), and the content as the raw
        // definition text.
        CompatibilityValidateRequest schemaInfo = new CompatibilityValidateRequest();
        schemaInfo.setSchemaType(schemaType.name());
        schemaInfo.setSchemaDefinition(schemaContent);
        // Version -1 goes into the check URL unchanged; a non-200 reply ends in a RuntimeException
        // from checkCompatibility, not a declared exception.
        return checkCompatibility(subject, -1, schemaInfo).isCompatible();
    }

    @Override
    public boolean checkReadCompatible(String subject, SchemaType schemaType, String schemaContent)
                                                                                                  throws SubjectNotExistException,
                                                                                                  SchemaNotExistException {
        Arguments.requireNotEmpty(subject, "subject");
        Arguments.requireNotNull(schemaType, "schemaType");
        Arguments.requireNotEmpty(schemaContent, "schemaContent");

        CompatibilityValidateRequest schemaInfo = new CompatibilityValidateRequest();
        schemaInfo.setSchemaType(schemaType.name());
        schemaInfo.setSchemaDefinition(schemaContent);
        // Uses the read-compatibility endpoint, which takes no version.
        return checkCanReadCompatibility(subject, schemaInfo).isCompatible();
    }

    @Override
    public CompatibilityStrategy getCompatibilityStrategy(String subject)
                                                                         throws SubjectNotExistException {
        Arguments.requireNotEmpty(subject, "subject");

        // Enum.valueOf maps the server's string back to a constant. It throws
        // IllegalArgumentException when the string matches no constant, and NullPointerException
        // when it is null.
        return CompatibilityStrategy.valueOf(getCompatibilityStrategy0(subject).getCompatibility());
    }

    @Override
    public CompatibilityStrategy updateCompatibilityStrategy(String subject,
                                                             CompatibilityStrategy strategy)
                                                                                            throws SubjectNotExistException {
        Arguments.requireNotEmpty(subject, "subject");
        Arguments.requireNotNull(strategy, "strategy");

        // Only the strategy's name() is set on the outgoing config.
        CompatibilityConfig config = new CompatibilityConfig();
        config.setCompatibility(strategy.name());
        // The returned strategy is parsed from the server's reply rather than echoed from the
        // argument.
        return CompatibilityStrategy.valueOf(updateCompatibilityConfig(subject, config)
            .getCompatibility());
    }

    @Override
    public SchemaDetail searchSchema(String subject, String schema) throws SchemaNotExistException {
        // Passes subject and schema to searchSchema0 without the Arguments checks that the other
        // subject methods make.
        return searchSchema0(subject, schema);
    }
}
