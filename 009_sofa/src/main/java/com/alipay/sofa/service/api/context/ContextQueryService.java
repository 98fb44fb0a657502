package com.alipay.sofa.service.api.context;

/**
 * 获取当前上下文信息
 */
public interface ContextQueryService {

    /**
     * get current SOFARPC context
     *
     * @return
     */
    ContextQueryInfo queryCurrentContextInfo();
}
