package com.alipay.sofa.rpc.remoting.tr.process;

import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.taobao.hsf.domain.HSFRequest;

/**
 * Serves an HSF request that came over the TR server: the SOFA HSF request processor does the
 * work, with the invoke context of the call being served.
 */
@Singleton
public class HSFRequestProcessor {

    @Inject
    private SofaHSFRequestProcessor sofaHSFRequestProcessor;

    public Object handleRequest0(HSFRequest request, String remoteHost) {
        return sofaHSFRequestProcessor.handleRequest0(request, remoteHost,
            InvokeContextUtil.getInvokeContext());
    }
}
