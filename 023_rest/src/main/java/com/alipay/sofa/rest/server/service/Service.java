package com.alipay.sofa.rest.server.service;

/**
 * Pairs a service implementation with its definition. Neither field is checked here, so either may
 * be null; ServicePublisher.publish skips a service whose definition is null.
 */
public class Service {

    /** implementation */
    private Object            implementation;

    /** 服务定义 */
    private ServiceDefinition definition;

    /**
     * Getter method for property <tt>definition</tt>.
     *
     * @return property value of definition
     */
    public ServiceDefinition getDefinition() {
        return definition;
    }

    /**
     * constructor
     * @param implementation implementation
     * @param definition serviceDefinition
     */
    public Service(Object implementation, ServiceDefinition definition) {
        this.implementation = implementation;
        this.definition = definition;
    }

    /**
     * getter method
     * @see Service#implementation
     * @return implementation
     */
    public Object getImplementation() {
        return implementation;
    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "Service{" + "implementation=" + implementation + ", definition=" + definition + '}';
    }
}
