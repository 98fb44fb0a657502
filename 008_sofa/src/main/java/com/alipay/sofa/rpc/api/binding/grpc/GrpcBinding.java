/*
 * gRPC variant of RpcBinding that reuses the TR parameter set and records whether it binds a
 * reference or a service.
 */
package com.alipay.sofa.rpc.api.binding.grpc;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * gRPC binding of a service or a reference.
 */
public class GrpcBinding extends RpcBinding {

    /**
     * Also returned by GrpcBindingParam, so the binding and its parameters report the same type.
     */
    public static final BindingType GRPC_BINDING_TYPE = new BindingType("grpc");

    private final boolean           referenceBinding;

    public GrpcBinding(GrpcBindingParam param, boolean referenceBinding) {
        this.referenceBinding = referenceBinding;
        setParam(param);
    }

    @Override
    public BindingType getBindingType() {
        return GRPC_BINDING_TYPE;
    }

    @Override
    public int getBindingHashCode() {
        // Delegates to the parameters' hashCode. The constructor sets the parameters, so they are
        // present here.
        return getParam().hashCode();
    }

    public boolean isReferenceBinding() {
        return referenceBinding;
    }
}
