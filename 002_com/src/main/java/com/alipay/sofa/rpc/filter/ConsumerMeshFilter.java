/*
 * Copies the uid from the ZoneAddressContext stored under _elastic_context in the thread's
 * RpcInternalContext into the request's mesh_uid property, then forwards the call.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;

import org.apache.commons.lang.StringUtils;

/**
 * 资源拦截器（consumer）
 *
 */
@Extension("mesh")
@AutoActive(consumerSide = true)
public class ConsumerMeshFilter extends Filter {

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        ZoneAddressContext zoneAddressContext = (ZoneAddressContext) RpcInternalContext
            .getContext().getAttachment("_elastic_context");
        // Without that attachment the request is forwarded unchanged.
        if (zoneAddressContext == null) {
            return invoker.invoke(request);
        }
        // isNotBlank rejects null, empty and whitespace-only uids; for example, a uid of " " is
        // not sent.
        if (StringUtils.isNotBlank(zoneAddressContext.getUid())) {
            request.addRequestProp("mesh_uid", zoneAddressContext.getUid());
        }

        return invoker.invoke(request);
    }

}
