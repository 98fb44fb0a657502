/*
 * Builds the signed attributes sent with a registration when cloud credentials are configured.
 * getAuthContent first checks the stored config for an instance id, access key and secret key. It
 * then rounds the current time down to the auth cache interval and signs the instance id joined
 * with that timestamp. The result is four "!"-prefixed entries, or an empty map when the check
 * fails.
 */
package com.alipay.sofa.registry.client.auth;

import com.alipay.sofa.cloud.auth.BasicCredentials;
import com.alipay.sofa.cloud.auth.Credentials;
import com.alipay.sofa.cloud.auth.HmacSHA256Signer;
import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.util.StringUtils;
import com.alipay.sofa.registry.core.model.BaseRegister;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * @description Analog Cloud auth
 */
public class CloudAuthManager implements AuthManager {

    /**
     * The default charset used to encode strings from text to bytes.
     */
    private final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * HMAC-SHA-256 algorithm
     */
    private static final String HMAC_SHA256       = "HmacSHA256";
    /**
     * registryClientConfig
     */
    private RegistryClientConfig config;

    /**
     * constructor
     *
     * @param config RegistryClientConfig
     */
    public CloudAuthManager(RegistryClientConfig config) {
        this.config = config;
    }

    @Override
    public Map<String, String> getAuthContent(BaseRegister register) {
        Map<String, String> attributes = new HashMap<>();
        // A null config or any empty credential leaves the map empty, so no auth attributes are
        // sent at all.
        if (null != config && StringUtils.isNotEmpty(config.getInstanceId())
            && StringUtils.isNotEmpty(config.getAccessKey())
            && StringUtils.isNotEmpty(config.getSecretKey())) {
            // 获取验签数据
            long authCacheInterval = config.getAuthCacheInterval();
            // 时间取整
            Long timestamp = System.currentTimeMillis() / authCacheInterval * authCacheInterval;
            // secretKey
            Credentials credentials = new BasicCredentials(config.getAccessKey(), config.getSecretKey());
            String signature = null;
            // Only HmacSHA256 yields a signature; any other algorithm leaves it null, and that
            // null is still stored under !Signature. The signed text is instance id plus rounded
            // time. For example, id i1 at 125000 ms with a 60000 ms interval signs i1120000, so
            // every call within one interval yields the same signature. An interval of zero makes
            // the division throw ArithmeticException.
            if (HMAC_SHA256.equals(config.getAlgorithm())) {
                signature = HmacSHA256Signer.INSTANCE.sign((config.getInstanceId() + timestamp)
                    .getBytes(DEFAULT_CHARSET), credentials);
            }
            // 默认属性 信息验证
            attributes.put("!AccessKey", config.getAccessKey());
            attributes.put("!Algorithm", config.getAlgorithm());
            attributes.put("!Signature", signature);
            // The rounded value is sent, matching the text that was signed.
            attributes.put("!Timestamp", String.valueOf(timestamp));
        }
        return attributes;
    }
}
