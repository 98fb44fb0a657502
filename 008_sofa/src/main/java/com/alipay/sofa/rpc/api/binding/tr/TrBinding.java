/*
 * TR variant of RpcBinding. In shape it differs from GrpcBinding only in narrowing getParam to
 * TrBindingParam.
 */
package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * TR binding of a service (published on the TR server) or of a reference (calls over TR).
 */
public class TrBinding extends RpcBinding {

    public static final BindingType TR_BINDING_TYPE = new BindingType("tr");

    private final boolean           referenceBinding;

    public TrBinding(TrBindingParam param, boolean referenceBinding) {
        this.referenceBinding = referenceBinding;
        setParam(param);
    }

    @Override
    public TrBindingParam getParam() {
        // The cast holds for the value the constructor stores, since the constructor accepts only
        // a TrBindingParam.
        return (TrBindingParam) super.getParam();
    }

    @Override
    public BindingType getBindingType() {
        return TR_BINDING_TYPE;
    }

    @Override
    public int getBindingHashCode() {
        // Delegates to the parameters' hashCode, so that implementation decides whether equal
        // settings hash alike.
        return getParam().hashCode();
    }

    /**
     * True for a reference, which calls over TR; false for a service published on the TR server.
     */
    public boolean isReferenceBinding() {
        return referenceBinding;
    }
}
