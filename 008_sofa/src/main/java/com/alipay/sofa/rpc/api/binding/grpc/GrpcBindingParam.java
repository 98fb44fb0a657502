package com.alipay.sofa.rpc.api.binding.grpc;

import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * Settings of a gRPC binding; the same as those of a TR binding.
 */
public class GrpcBindingParam extends TrBindingParam {

    @Override
    public BindingType getBindingType() {
        return GrpcBinding.GRPC_BINDING_TYPE;
    }
}
