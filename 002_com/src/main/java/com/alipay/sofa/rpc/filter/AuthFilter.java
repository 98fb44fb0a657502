/*
 * Gates provider-side calls on an authentication check. When the chain is built, needToLoad reads
 * the dynamicAlias parameter and builds an authenticator from the dynamic config manager for the
 * app name and that alias. It stores the authenticator in a field, and the filter loads only if
 * that value is non-null. On each call, invoke asks the stored authenticator to check the request
 * and then either forwards it or returns a deny response without reaching the next invoker. invoke
 * relies on the field that needToLoad set.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.auth.Authenticator;
import com.alipay.sofa.rpc.auth.EnterpriseAuthenticator;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManagerFactory;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

@Extension(value = "auth", order = -5000)
@AutoActive(providerSide = true)
public class AuthFilter extends Filter {

    private static final Logger LOGGER              = LoggerFactory.getLogger(AuthFilter.class);

    public static final String  ACCESS_DENY_MESSAGE = "Access rejected by the target service's authentication rules.";

    /**
     * Set by needToLoad and then shared by every call that passes through this filter instance.
     */
    protected Authenticator     enterpriseAuthenticator;

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        AbstractInterfaceConfig config = invoker.getConfig();
        // A null or empty alias means there is no dynamic rule source, so the filter is left out
        // of the chain.
        String alias = config.getParameter("dynamicAlias");
        if (StringUtils.isEmpty(alias)) {
            LOGGER.warn("dynamic config is null, do not need load auth filter");
            return false;
        }
        this.enterpriseAuthenticator = buildAuthenticator(config, alias);
        // This is null when buildAuthenticator caught an exception, so a failed rule load keeps
        // the filter unloaded.
        return this.enterpriseAuthenticator != null;
    }

    /**
     * Returns null if the manager lookup or the authenticator construction throws. The exception
     * is only logged, so a rule-loading failure disables auth instead of breaking chain setup.
     */
    protected Authenticator buildAuthenticator(AbstractInterfaceConfig config, String alias) {
        Authenticator enterpriseAuthenticator = null;
        try {
            // 鉴权初始化
            DynamicConfigManager dynamicConfigManager = DynamicConfigManagerFactory.getDynamicManager(
                config.getAppName(), alias);
            enterpriseAuthenticator = initAuthenticator(dynamicConfigManager);

        } catch (Exception e) {
            // 规则加载出错则不加载拦截器，不能影响到服务正常调用
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_DYNAMIC_MANAGER_LOAD), e);
        }
        return enterpriseAuthenticator;
    }

    /**
     * Subclasses can override this hook to supply a different Authenticator; by default it wraps
     * the manager.
     */
    protected Authenticator initAuthenticator(DynamicConfigManager dynamicConfigManager) {
        return new EnterpriseAuthenticator(dynamicConfigManager);
    }

    @Override
    public SofaResponse invoke(FilterInvoker filterInvoker, SofaRequest sofaRequest)
        throws SofaRpcException {
        boolean result;
        // Any Throwable from authenticate, Errors included, is treated the same as a failed check.
        try {
            result = this.enterpriseAuthenticator.authenticate(sofaRequest);
        } catch (Throwable throwable) {

            // 请求鉴别失败，则不放行，阻止请求
            result = false;
            LOGGER.error("authenticate error unexpected and then reject request.", throwable);
        }
        if (result) {
            return filterInvoker.invoke(sofaRequest);
        } else {
            // 请求鉴别不通过，则返回
            SofaResponse response = new SofaResponse();
            response.setErrorMsg(ACCESS_DENY_MESSAGE);
            return response;
        }

    }

}
