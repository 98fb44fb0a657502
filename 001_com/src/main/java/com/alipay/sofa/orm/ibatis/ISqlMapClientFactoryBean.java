package com.alipay.sofa.orm.ibatis;

/**
 * SqlMapClient工厂Bean
 */
public interface ISqlMapClientFactoryBean {
}
