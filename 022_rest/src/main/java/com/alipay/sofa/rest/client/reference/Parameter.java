/*
 * Mutable holder of a reference's invocation style, starting as SYNC; its hash is one input to
 * ReferenceDefinition.hashCode.
 */
package com.alipay.sofa.rest.client.reference;

import com.alipay.sofa.rest.api.client.reference.InvokeType;
import com.google.common.base.MoreObjects;

/**
 * 参数定义
 * 
 */
public class Parameter {

    private InvokeType invokeType = InvokeType.SYNC;

    public InvokeType getInvokeType() {
        return invokeType;
    }

    /**
     * Null is accepted here; hashCode maps it to 0 and toString prints it.
     */
    public void setInvokeType(InvokeType invokeType) {
        this.invokeType = invokeType;
    }

    @Override
    public int hashCode() {
        return invokeType == null ? 0 : invokeType.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass()).add("invokeType", invokeType)
            .toString();
    }

}
