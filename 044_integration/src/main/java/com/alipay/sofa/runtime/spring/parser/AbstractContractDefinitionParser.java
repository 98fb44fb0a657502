package com.alipay.sofa.runtime.spring.parser;

public class AbstractContractDefinitionParser {
}
