/*
 * Checks the identity token that a request carries and turns it into an IdentifyResult, through
 * one lazily created shared instance. identify reads the token from the request properties, first
 * asks the ProviderAuthIdentityCache, and calls MistHttpHandler only when the cached entry decides
 * nothing; the remote answer is then cached. parseIdentityStatus maps the HTTP status and token
 * expiry onto IGNORE, REJECT or SUCCESS. The DRM config is registered while the instance is built
 * and is shared with the cache, so both read the same switches.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.cache.ProviderAuthIdentityCache;
import com.alipay.sofa.rpc.config.DrmProviderAuthIdentityConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.mist.MistHttpHandler;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.IdentifyResult;
import com.alipay.sofa.rpc.model.provider.IdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.mist.AuthIdentity;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.alipay.sofa.rpc.utils.TimeUtils;
import com.google.common.base.Strings;

/**
 * RPC 前置校验单例类，用于校验 bolt http 层透传校验 header 是否合法。
 *
 *
 */
public class AuthVerification {
    private static final Logger LOGGER                                  = LoggerFactory
                                                                            .getLogger(AuthVerification.class);

    /**
     * Field initializers run before the constructor body, so this config already exists when the
     * constructor passes it to the cache.
     */
    private final DrmProviderAuthIdentityConfig drmProviderAuthIdentityConfig = registerDrmResource();

    private final ProviderAuthIdentityCache     providerAuthIdentityCache;

    private final MistHttpHandler               mistHttpHandler               = new MistHttpHandler();

    private AuthVerification() {
        providerAuthIdentityCache = new ProviderAuthIdentityCache(drmProviderAuthIdentityConfig);
    }

    private static class SingletonClassInstance {
        /**
         * Holder idiom: the instance is built on the first getInstance call; the field is not
         * final so setInstanceOnlyForTest can swap it.
         */
        private static AuthVerification INSTANCE = new AuthVerification();
    }

    public static AuthVerification getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    /**
     * 判断是否需要进行鉴权
     * @return true: 需要进行鉴权 false: 不需要进行鉴权
     */
    public boolean isIdentify() {
        return drmProviderAuthIdentityConfig != null
            && drmProviderAuthIdentityConfig.isEnabledBoolean();
    }

    /**
     * Outcomes: IGNORE when checking is off or nothing decides, REJECT when the token is missing
     * or empty, otherwise what parseIdentityStatus sets from the cached or remote entry.
     */
    public IdentifyResult identify(SofaRequest request) {
        IdentifyResult identifyResult = new IdentifyResult();
        try {
            if (!this.isIdentify()) {
                return identifyResult.setStatus(IdentifyStatusEnum.IGNORE);
            }
            // token 为空，则反馈拒绝
            Object tokenObj = request.getRequestProp("auth_identity_token");
            // An empty token string is treated the same as a missing one.
            if (tokenObj == null || Strings.isNullOrEmpty(tokenObj.toString())) {
                return identifyResult.setStatus(IdentifyStatusEnum.REJECT);
            }

            String token = tokenObj.toString();
            //从本地缓存读取鉴权结果
            AuthIdentity authIdentity = providerAuthIdentityCache.getAuthIdentity(token);

            //解析缓存的结果判断
            parseIdentityStatus(authIdentity, identifyResult);
            // A non-null status means the cached entry already decided, so the remote call is
            // skipped.
            if (identifyResult.getStatus() != null) {
                return identifyResult;
            }

            //调用mist鉴权接口
            authIdentity = mistHttpHandler.verifyIdentityByMist(token, 0);
            // The remote answer is cached before it is parsed, so later requests with the same
            // token can be decided from the cache.
            providerAuthIdentityCache.storeAuthIdentity(token, authIdentity);
            parseIdentityStatus(authIdentity, identifyResult);
            if (identifyResult.getStatus() == null) {
                //兜底策略
                identifyResult.setStatus(IdentifyStatusEnum.IGNORE);
            }
        } catch (Throwable throwable) {
            //兜底策略
            LOGGER.error("verify token error. ignore this token. rpc auth success.", throwable);
        }
        return identifyResult;
    }

    public boolean isForceAuthIdentify() {
        return drmProviderAuthIdentityConfig.isForceAuthIdentifyBoolean();
    }

    /**
     * 解析鉴权结果，设置真实的appname
     * @param authIdentity
     * @param identifyResult
     */
    private void parseIdentityStatus(AuthIdentity authIdentity, IdentifyResult identifyResult) {
        // The checks run in order, and a later one overwrites an earlier one. An unexpired SUCCESS
        // entry gives SUCCESS plus its app name. A SUCCESS entry that has expired sets nothing, so
        // a fresh result keeps a null status and identify goes on to the remote call.
        if (authIdentity != null) {
            if (HttpIdentifyStatusEnum.ERROR == authIdentity.getStatus()) {
                identifyResult.setStatus(IdentifyStatusEnum.IGNORE);
            }

            if (HttpIdentifyStatusEnum.FAIL == authIdentity.getStatus()) {
                identifyResult.setStatus(IdentifyStatusEnum.REJECT);
            }

            if (validateExp(authIdentity)) {
                identifyResult.setStatus(IdentifyStatusEnum.SUCCESS);
                identifyResult.setAppName(authIdentity.getIdentity().getAppname());
            }
        }
    }

    //注册DRM配置
    private DrmProviderAuthIdentityConfig registerDrmResource() {
        DrmProviderAuthIdentityConfig drmProviderAuthIdentityConfig = new DrmProviderAuthIdentityConfig();
        DrmRegisterUtils.registerDrmResource(drmProviderAuthIdentityConfig);
        return drmProviderAuthIdentityConfig;
    }

    private boolean validateExp(AuthIdentity authIdentity) {
        // exp is in seconds and is compared with the current time inclusively: with exp 1000 the
        // token is valid at second 1000 and invalid at 1001.
        return authIdentity != null
            && HttpIdentifyStatusEnum.SUCCESS == authIdentity.getStatus()
            && authIdentity.getJwtSvid() != null
            && authIdentity.getJwtSvid().getClaims() != null
            && authIdentity.getJwtSvid().getClaims().getExp() >= TimeUtils
                .getCurrentTimeSeconds();
    }

    ProviderAuthIdentityCache getProviderAuthIdentityCache() {
        return providerAuthIdentityCache;
    }

    /**
     * Builds a new instance, and so a new config and cache, in place of the shared one.
     */
    static void setInstanceOnlyForTest() {
        AuthVerification.SingletonClassInstance.INSTANCE = new AuthVerification();
    }
}
