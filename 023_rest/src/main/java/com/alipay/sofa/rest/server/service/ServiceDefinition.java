package com.alipay.sofa.rest.server.service;

import com.alipay.sofa.rest.common.utils.Assert;
import com.alipay.sofa.rest.common.utils.RestClassUtil;

/**
 * 服务定义
 *
 */
public class ServiceDefinition<T> {

    /** 接口类 */
    private Class<T> interfaceClass;

    /** 实现类对象 */
    private T        serviceObject;
    
    /** 唯一ID */
    private String   uniqueId;

    /**
     * 构造函数
     *
     * @param interfaceClass 服务的接口类
     * @param serviceObject  服务实现类对象
     * @param uniqueId       唯一ID
     */
    public ServiceDefinition(Class<T> interfaceClass, T serviceObject,String uniqueId) {
        // These two fields are set before the checks below. A failed check still throws, so no
        // half-checked object escapes.
        this.serviceObject = serviceObject;
        this.uniqueId = uniqueId;
        Assert.notNull(interfaceClass, "Service definition need a restful interface!");
        // The null check above must come first, because this message calls
        // interfaceClass.getName() eagerly.
        Assert.isTrue(RestClassUtil.isRestInterface(interfaceClass),
            "Interface " + interfaceClass.getName() + " is not restful!");
        // A null serviceObject throws NullPointerException from getClass() before isAssignable
        // runs.
        Assert.isAssignable(interfaceClass, serviceObject.getClass());
        this.interfaceClass = interfaceClass;
    }

    /**
     * getter method
     * @see ServiceDefinition#uniqueId
     * @return ServiceDefinition.uniqueId
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * setter method
     * @see ServiceDefinition#uniqueId
     * @param uniqueId uniqueId
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Getter method for property <tt>serviceObject</tt>.
     *
     * @return property value of serviceObject
     */
    public Object getServiceObject() {
        return serviceObject;
    }

    /**
     * Getter method for property <tt>interfaceClass</tt>.
     *
     * @return property value of interfaceClass
     */
    public Class<T> getInterfaceClass() {
        return interfaceClass;
    }

    /**
     * Setter method for property <tt>interfaceClass</tt>.
     *
     * @param interfaceClass value to be assigned to property interfaceClass
     */
    public void setInterfaceClass(Class<T> interfaceClass) {
        this.interfaceClass = interfaceClass;
    }

    /**
     * toString
     *
     * @return String
     */
    @Override
    public String toString() {
        return "ServiceDefinition{" + "interfaceClass=" + interfaceClass + ", serviceObject="
               + serviceObject + ", uniqueId='" + uniqueId + '\'' + '}';
    }
}
