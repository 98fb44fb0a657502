package com.alipay.sofa.rpc.api.binding.grpc;

import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;

/**
 * Settings of one method of a gRPC binding; the same as those of a TR binding.
 */
public class GrpcBindingMethodInfo extends TrBindingMethodInfo {
}
