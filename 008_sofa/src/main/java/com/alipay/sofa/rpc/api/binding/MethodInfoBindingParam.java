package com.alipay.sofa.rpc.api.binding;

import java.util.List;

/**
 * The method infos of a binding parameter, typed even where the parameter is used as a raw
 * RpcBindingParam (as the converters do).
 */
public interface MethodInfoBindingParam {

    List<? extends BindingMethodInfo> getMethodInfos();
}
