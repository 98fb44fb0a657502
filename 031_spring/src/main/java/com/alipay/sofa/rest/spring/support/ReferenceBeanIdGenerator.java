/*
 * Chooses a reference bean id: an explicit beanId wins, otherwise the interface name plus "$" and
 * the unique id, otherwise the interface name plus "$rest_ref". For interface a.Foo with no beanId
 * and unique id "v2", the result is "a.Foo$v2".
 */
package com.alipay.sofa.rest.spring.support;

import com.alipay.sofa.rest.common.utils.Assert;

import org.springframework.util.StringUtils;

public class ReferenceBeanIdGenerator {

    public static String generateRefBeanId(Class interfaceClass, String beanId, String uniqueId) {
        Assert.notNull(interfaceClass);

        // hasText treats whitespace-only strings as absent, so "  " falls through to the next
        // case.
        if (StringUtils.hasText(beanId)) {
            return beanId;
        } else if (StringUtils.hasText(uniqueId)) {
            return interfaceClass.getName() + "$" + uniqueId;
        } else {
            return interfaceClass.getName() + "$rest_ref";
        }
    }
}
