/*
 * Checked exception for a subject that is missing under a given tenant and namespace; the message
 * names all three keys.
 */
package com.alipay.openmeta.exception;

public class SubjectNotExistException extends Exception {
    private static final long serialVersionUID = -1373708660773139454L;

    public SubjectNotExistException(String tenant, String namespace, String name) {
        super(String.format("subject(tenant=%s, namespace=%s, name=%s) not exist",
            tenant, namespace, name));
    }
}
