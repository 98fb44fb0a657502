/*
 * Adds an identity token to outgoing consumer requests when MIST_ENABLED was true at class load
 * and IdentityAcquire reports that identity should be acquired. Both branches forward every call
 * to the next invoker, whether or not a token was added.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.common.AuthConstants;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.google.common.base.Strings;

/**
 * consumer 身份卡片拦截器
 *
 */
@Extension("identity")
@AutoActive(consumerSide = true)
public class ConsumerIdentityFilter extends Filter {

    /**
     * Read once when the class loads, so a later change to the setting has no effect on this
     * filter.
     */
    private static final boolean MIST_ENABLED = AuthConstants.enabledMist();
    private IdentityAcquire      identityAcquire;

    public ConsumerIdentityFilter() {
        if (MIST_ENABLED) {
            // When the flag is off the field stays null, and invoke treats that as "add no token".
            identityAcquire = IdentityAcquire.getInstance();
        }
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        if (identityAcquire != null && identityAcquire.isAcquireIdentity()) {
            String token = identityAcquire.getToken();
            // A null or empty token is skipped, so the request goes out without
            // auth_identity_token.
            if (!Strings.isNullOrEmpty(token)) {
                request.addRequestProp("auth_identity_token", token);
            }
            return invoker.invoke(request);
        } else {
            return invoker.invoke(request);
        }
    }
}
