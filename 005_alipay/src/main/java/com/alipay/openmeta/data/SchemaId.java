package com.alipay.openmeta.data;

/**
 * The registry's answer to a registration: the schema's unique id.
 */
public class SchemaId {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
