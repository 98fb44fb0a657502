/*
 * Checked exception for a schema lookup that found nothing; each constructor builds its message
 * from the key the lookup used: an id, a subject with a version or content, or tenant, namespace
 * and subject with an optional version.
 */
package com.alipay.openmeta.exception;

public class SchemaNotExistException extends Exception {
    private static final long serialVersionUID = -1373708660773139454L;

    public SchemaNotExistException(long id) {
        super(String.format("schema(id=%d) not exist", id));
    }

    public SchemaNotExistException(String subject, long version) {
        super(String.format("schema(subject=%s, version=%d) not exist", subject, version));
    }

    public SchemaNotExistException(String subject, String schema) {
        // The whole schema text goes into the message, so the message is as long as the schema
        // content passed in.
        super(String.format("no schema(subject=%s) with content: %s", subject, schema));
    }

    public SchemaNotExistException(String tenant, String namespace, String subject) {
        // This form labels the third key "name", while the four-argument form labels the same
        // value "subject".
        super(String.format("schema(tenant=%s, namespace=%s, name=%s) not exist", tenant, namespace, subject));
    }

    public SchemaNotExistException(String tenant, String namespace, String subject, long version) {
        super(String.format("schema(tenant=%s, namespace=%s, subject=%s, version=%d) not exist",
                tenant, namespace, subject, version));
    }
}
