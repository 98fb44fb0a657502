/*
 * Exposes a read-only snapshot of the current thread's context by copying its invoke id, service
 * name, version and caller fields into a new ContextQueryInfo. When no context is bound, it
 * returns an empty info object instead of null.
 */
package com.alipay.sofa.service.hsf.service.ctx;

import com.alipay.sofa.service.api.context.ContextQueryInfo;
import com.alipay.sofa.service.api.context.ContextQueryService;

public class ContextQueryComponent implements ContextQueryService {

    @Override
    public ContextQueryInfo queryCurrentContextInfo() {
        ContextQueryInfo ret = new ContextQueryInfo();
        UniformContextHeaders ctx = ContextLifeManager.checkAPIQuery();
        if (ctx != null) {
            ret.setInvokeId(ctx.getInvokeId());
            ret.setServiceUniqueName(ctx.getServiceUniqueName());
            ret.setVersion(ctx.getVersion());
            //caller
            Caller caller = ctx.getCaller();
            // Headers may lack a caller, which leaves the caller fields of the result unset.
            if (caller != null) {
                ret.setCallerAppName(caller.getAppName());
                ret.setCallerHostName(caller.getHostName());
                ret.setCallerIp(caller.getIp());
                ret.setCallerRequestTime(caller.getRequestTime());
            }

        }
        return ret;
    }

}
