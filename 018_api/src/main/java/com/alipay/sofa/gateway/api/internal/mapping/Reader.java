package com.alipay.sofa.gateway.api.internal.mapping;

import com.alipay.sofa.gateway.api.exception.ApiException;

import java.util.List;
import java.util.Map;

/**
 * Reader arguments are typed Object, so each implementation casts them to its own parser type. A
 * wrong type only shows up at runtime. subTag is untyped the same way.
 */
public interface Reader {

    /**
     * 判断是否有返回字段
     *
     * @param reader
     * @return boolean
     */
    boolean hasReturnField(Object reader);

    /**
     * 获取基本类型对象
     *
     * @param reader
     * @return Object
     */
    Object getPrimitiveObject(Object reader);

    /**
     * 获取对象
     *
     * @param reader
     * @param listItemClass
     * @return Object
     */
    Object getObject(Object reader, Class<?> listItemClass) throws ApiException;

    /**
     * 获取列表
     *
     * @param reader
     * @param subTag
     * @param listItemClass
     * @return List<?>
     */
    List<?> getListObjects(Object reader, Object subTag, Class<?> listItemClass)
                                                                                throws ApiException;

    /**
     * 获取Map
     *
     * @param reader
     * @param valueClass
     * @return Map<?,?>
     * @throws ApiException
     */
    Map<?, ?> getMapObjects(Object reader, Class<?> valueClass) throws ApiException;

}
