/*
 * Plain bean for one rule item with four string fields, each null until its setter is called.
 * Nothing here checks type, operation or value, so their meaning is left to the code that reads
 * the item.
 */
package com.alipay.sofa.rpc.auth;

/**
 * 规则条目：type 为 SYSTEM（取调用链上的系统字段）或自定义（取请求属性），按 operation 与 value 比较
 */
public class AuthRuleItem {

    private String type;

    private String field;

    private String operation;

    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
