package com.alipay.sofa.rest.spi.client;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;

/**
 * Client-side extension point for post-processing ReferenceDefinition objects once configuration
 * parsing finishes.
 */
public interface ReferenceDefinitionPostProcessor {

    /**
     * 客户端解析 Reference 配置之后的后处理
     *
     * @param referenceDefinition 客户端 Reference
     */
    void postProcessAfterParsedReferenceDefinition(ReferenceDefinition referenceDefinition);
}
