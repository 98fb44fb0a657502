/*
 * Value object for one rule condition: type, field and operation strings plus a list of candidate
 * values. Its equals, hashCode and toString all use all four fields.
 */
package com.alipay.sofa.rpc.servcegovern.model;

import com.google.common.base.Objects;

import java.util.List;

/**
 * 规则条件：type 为 SYSTEM 或自定义，field 为字段，operation 为比较方式，value 为候选值
 */
public class BaseCondition {

    private String       type;

    private String       field;

    private String       operation;

    /**
     * Candidate values, held as given and null until set.
     */
    private List<String> value;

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

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Example: type SYSTEM, field app, operation in and value [a, b] print
        // BaseCondition{type='SYSTEM', field='app', operation='in', value=[a, b]}.
        return "BaseCondition{type='" + type + "', field='" + field + "', operation='" + operation + "', value="
               + value + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseCondition that = (BaseCondition) o;
        // Value lists compare in order, so [a, b] and [b, a] make different conditions.
        return Objects.equal(type, that.type) && Objects.equal(field, that.field)
               && Objects.equal(operation, that.operation) && Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hashCode(type, field, operation, value);
    }
}
