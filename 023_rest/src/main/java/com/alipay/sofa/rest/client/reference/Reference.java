package com.alipay.sofa.rest.client.reference;

import java.util.HashMap;
import java.util.Map;

/**
 * encapsulation of a resolved client service reference
 *
 * @param <T> service interface type
 */
public class Reference<T> {

    /**
     * client service proxy
     */
    private T                     proxy;

    /**
     * client service interface
     */
    private Class<T>              itf;

    /**
     * properties
     */
    private Map<String, Object>   properties = new HashMap<>();

    /**
     * reference definition
     */
    private ReferenceDefinition definition;

    /**
     * constructor
     *
     * @param itf client service interface
     * @param proxy client service proxy
     * @param definition reference definition
     */
    public Reference(Class<T> itf, T proxy, ReferenceDefinition definition) {
        // The properties map starts empty and is not filled here; callers attach extra data with
        // setProperty.
        this.proxy = proxy;
        this.itf = itf;
        this.definition = definition;
    }

    /**
     * get reference definition
     *
     * @return reference definition
     */
    public ReferenceDefinition getDefinition() {
        return definition;
    }

    //CHECKSTYLE:OFF
    /**
     * get client service proxy
     *
     * @return client service proxy
     */
    public T getProxy() {
        return proxy;
    }

    /**
     * get client service interface
     *
     * @return client service interface type
     */
    public Class<T> getItf() {
        return itf;
    }

    /**
     * get property
     * @param key property key
     * @param <E> property type
     * @return property value
     */
    public <E> E getProperty(String key) {
        // The cast is unchecked: a caller asking for the wrong type gets a ClassCastException
        // where it uses the value, not here. An absent key gives null.
        return (E) properties.get(key);
    }

    /**
     * set property
     * @param key property key
     * @param value property value
     */
    public void setProperty(String key, Object value) {
        // A later put with the same key replaces the earlier value.
        properties.put(key, value);
    }

    //CHECKSTYLE:ON
}
