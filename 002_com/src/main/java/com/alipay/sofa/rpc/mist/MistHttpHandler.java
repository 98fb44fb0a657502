/*
 * Fetches and checks identity tokens over HTTP against a service whose host and endpoint paths
 * come from system properties, with built-in defaults. getEffectiveIdentityFromMist sends GET
 * requests and returns a usable ConsumerIdentity. verifyIdentityByMist POSTs a token wrapped in a
 * JSON body and tags the AuthIdentity it gets back with an HttpIdentifyStatusEnum. Both methods
 * retry in do-while loops that share one MistHttpClient and two URLs fixed at construction.
 */
package com.alipay.sofa.rpc.mist;

import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.model.consumer.ConsumerIdentity;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.mist.AuthIdentity;
import com.alipay.sofa.rpc.utils.TimeUtils;

public class MistHttpHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(MistHttpHandler.class);

    private final MistHttpClient mistHttpClient = new MistHttpClient();

    /**
     * Both URLs are built once during construction, so changing the system properties later does
     * not affect an existing handler.
     */
    private final String mistIdentityGetUrl = parseMistIdentityGetUrl();

    private final String mistIdentityPostUrl = parseMistIdentityPostUrl();

    /**
     * Returns the first identity that reports success and has not expired, or null once the loop
     * ends; a retryMaxNum of 0 still makes one GET, because the body runs before the test.
     */
    public ConsumerIdentity getEffectiveIdentityFromMist(int retryMaxNum) {
        int retryCount = 0;
        ConsumerIdentity consumerIdentity = null;
        do {
            try {
                consumerIdentity = mistHttpClient.doGet(mistIdentityGetUrl, ConsumerIdentity.class);
                // Expiry is checked in seconds and inclusively: with exp 1000 and a current time
                // of 1000, the token counts as expired.
                if (consumerIdentity == null || !consumerIdentity.isSuccess()
                    || consumerIdentity.getExp() <= TimeUtils.getCurrentTimeSeconds()) {
                    LOGGER.warn("get identity from mist fail. retry num: {}. retryMaxNum: {}.", retryCount,
                        retryMaxNum);
                } else {
                    return consumerIdentity;
                }
            } catch (Throwable throwable) {
                LOGGER.warn("get identity from mist error {}: {}. retry num: {}. retryMaxNum: {}.",
                    throwable.getClass(), throwable.getMessage(), retryCount, retryMaxNum);
            }

            retryCount++;
        } while (consumerIdentity == null && retryCount < retryMaxNum);

        LOGGER.error("get identity from mist failed. retry done. retryMaxNum: {}.", retryMaxNum);
        return null;
    }

    /**
     * Never returns null. SUCCESS or FAIL ends the loop at once, while ERROR retries; with
     * retryMaxNum 3 and three exceptions, three POSTs are sent and an ERROR result is returned.
     */
    public AuthIdentity verifyIdentityByMist(String token, int retryMaxNum) {
        int retryCount = 0;
        AuthIdentity authIdentity;
        do {
            try {
                authIdentity = mistHttpClient.doPost(mistIdentityPostUrl, parseJsonBody(token), AuthIdentity.class);
                if (authIdentity != null) {
                    if (authIdentity.isSuccess()) {
                        authIdentity.setStatus(HttpIdentifyStatusEnum.SUCCESS);
                        break;
                    } else {
                        authIdentity.setStatus(HttpIdentifyStatusEnum.FAIL);
                        LOGGER.warn(
                            "verify token fail. mistUrl: {}. retry num: {}. retryMaxNum: {}. errorMsg: {}.",
                            mistIdentityPostUrl, retryCount, retryMaxNum, authIdentity.getErrmsg());
                        break;
                    }
                } else {
                    authIdentity = new AuthIdentity().setStatus(HttpIdentifyStatusEnum.ERROR);
                    LOGGER.warn(
                        "verify token error. response is null, mistUrl: {}. retry num: {}. retryMaxNum: {}.",
                        mistIdentityPostUrl, retryCount, retryMaxNum);
                }
            } catch (Throwable throwable) {
                authIdentity = new AuthIdentity().setStatus(HttpIdentifyStatusEnum.ERROR);
                LOGGER.error("verify token error. mistUrl: " + mistIdentityPostUrl +
                    ". retry num: " + retryCount + ". retryMaxNum: " + retryMaxNum + ".", throwable);
            }

            retryCount++;
        } while (authIdentity.getStatus() == HttpIdentifyStatusEnum.ERROR && retryCount < retryMaxNum);

        return authIdentity;
    }

    private String parseJsonBody(String token) {
        // escape the token so it cannot break out of the JSON string value
        String escapedToken = token == null ? null : token.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"jwt-svid\":\"" + escapedToken + "\"}";
    }

    private String parseMistIdentityGetUrl() {
        return parseMistUrl(System.getProperty("MIST_IDENTITY_GET_ENDPOINT", "/v1/identity/issue/jwt-svid"));
    }

    private String parseMistIdentityPostUrl() {
        return parseMistUrl(System.getProperty("MIST_IDENTITY_POST_ENDPOINT", "/v1/identity/verify/jwt-svid"));
    }

    private String parseMistUrl(String mistEndPoint) {
        // The host value carries its port and no scheme, and the endpoint is appended as given, so
        // it needs its own leading slash, as both defaults have.
        return "http://" + System.getProperty("MIST_IDENTITY_HOST", "127.0.0.1:12310") + mistEndPoint;
    }
}
