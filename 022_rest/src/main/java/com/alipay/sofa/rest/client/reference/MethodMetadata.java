/*
 * Value holder that pairs a method name with its Parameter, with a hash code over both fields and
 * a Guava-built text form.
 */
package com.alipay.sofa.rest.client.reference;

import com.google.common.base.MoreObjects;

/**
 * 方法级参数定义，按方法名登记在 ReferenceDefinition 中
 */
public class MethodMetadata {

    private String    name;

    private Parameter mtdParam;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Parameter getMtdParam() {
        return mtdParam;
    }

    public void setMtdParam(Parameter mtdParam) {
        this.mtdParam = mtdParam;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination in which a null field counts as 0; with both fields
        // null the hash is 0.
        int result = name == null ? 0 : name.hashCode();
        return 31 * result + (mtdParam == null ? 0 : mtdParam.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass()).add("name", name)
            .add("mtdParam", mtdParam).toString();
    }
}
