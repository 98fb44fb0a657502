/*
 * Creates and checks HMAC signatures over a request or response through the tomitribe HTTP
 * signature library. Each sign method puts a millisecond timestamp into a header map, adds a
 * SHA-256 body digest where the body counts, signs the chosen header names in a fixed order, and
 * returns or writes those values with the formatted signature. checkSignInner works the other way:
 * it parses that formatted string, finds the secret by keyId, rebuilds the digest from the body,
 * re-signs with the same header list and compares the results. Both sides share genDigestHeader
 * and the names in SignHeaderConstant, so both build the same signing string.
 */
package com.alipay.sofa.gateway.api.internal.util.sign;

import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.exception.ApiErrorCode;
import com.alipay.sofa.gateway.api.exception.ApiException;
import com.alipay.sofa.gateway.api.internal.util.Asserts;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignRequest;
import com.alipay.sofa.gateway.api.internal.util.sign.domain.SignResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.tomitribe.auth.signatures.Algorithm;
import org.tomitribe.auth.signatures.Base64;
import org.tomitribe.auth.signatures.Signature;
import org.tomitribe.auth.signatures.Signer;

/**
 * 签名工具类，实现消息体签名和校验（b：请求、应答的body体，h：header头的某个字段如时间戳等，u：请求中的uri）
 */
public class SignUtil {
    /**
     * Used both as the MessageDigest algorithm name and as the label before '=' in the digest
     * header value, so changing it changes the header format that the two sides compare.
     */
    public static final String SHA_256 = "SHA-256";

    /**
     * Runs the same check, but a mismatched signature fails with SIGN_CHECK_ERROR; callers that
     * need another error code use the seven-argument form.
     */
    public static ApiSecretKey checkSignInner(String requestSign, Map<String, String> headers,
                                              String uri, String method, byte[] body, List<ApiSecretKey> apiSecretKeys) {
        return checkSignInner(requestSign, headers, uri, method, body, apiSecretKeys, ApiErrorCode.SIGN_CHECK_ERROR);
    }

    /**
     * 检查签名
     *
     * @param authorization  签名字符串
     * @param headers        响应头
     * @param uri            资源路径
     * @param method         请求method
     * @param body           body体
     * @param apiSecretKeys  秘钥对
     * @param resultErrorCode 签名不一致时使用的错误码
     * @return ApiSecretKey 返回秘钥对
     */
    public static ApiSecretKey checkSignInner(String authorization, Map<String, String> headers,
                                              String uri, String method, byte[] body,
                                              List<ApiSecretKey> apiSecretKeys, ApiErrorCode resultErrorCode) {
        // An absent or empty authorization value fails here with AUTHORIZATION_NOT_EXIST before
        // any parsing is tried.
        Asserts.notEmpty(authorization, ApiErrorCode.AUTHORIZATION_NOT_EXIST);
        // Parses the formatted string that the sign methods produce through Signature.toString,
        // giving the keyId, the algorithm, the ordered header names and the signature value.
        Signature originSignature = Signature.fromString(authorization);
        Asserts.notNull(originSignature, ApiErrorCode.AUTHORIZATION_PARSE_ERROR);

        // 如果签名参与的头中包含Digest，需要判断请求的body中是否有内容，Digest需要根据body中的内容动态生成
        if (originSignature.getHeaders().contains(SignHeaderConstant.DIGEST)) {
            if (null != body && body.length > 0) {
                // The digest of the actual body replaces any digest header the client sent, and it
                // is written into the caller's map. A body changed after signing therefore makes
                // the recomputed signature differ, instead of passing with the old digest.
                String digest = genDigestHeader(body);
                headers.put(SignHeaderConstant.DIGEST, digest);
            } else if (headers.get(SignHeaderConstant.DIGEST) == null) { // 没有body体也没有Digest头
                // An empty value gives every header named in the signature an entry when the
                // signer builds the signing string. An empty body that arrives with a digest
                // header keeps that header as sent.
                headers.put(SignHeaderConstant.DIGEST, "");
            }
        }

        // 校验KeyId,获取秘钥对
        ApiSecretKey apiSecretKey = getSecretKey(apiSecretKeys, originSignature.getKeyId());
        // Fails when no key in the list carries the received keyId; the error message includes
        // that keyId.
        Asserts.notNull(apiSecretKey, "获取签名秘钥失败，keyId:" + originSignature.getKeyId());

        // Re-signs with the received algorithm and header list. The order of names in the
        // authorization string therefore sets the order of the signing string, and it matches the
        // order the sender used.
        Signature realSignature = getSignature(uri, method, headers, originSignature, apiSecretKey);
        Asserts.notNull(realSignature, "签名为空，生成失败");
        // Only the Base64 signature values are compared. A null on either side counts as a
        // mismatch and raises resultErrorCode.
        Asserts.isTrue(signatureMatches(realSignature.getSignature(), originSignature.getSignature()), resultErrorCode);
        return apiSecretKey;
    }

    /**
     * MessageDigest.isEqual examines every byte rather than stopping at the first difference, so
     * the time taken does not depend on where the two strings diverge; the strings are compared as
     * UTF-8 bytes.
     */
    private static boolean signatureMatches(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scans the list in order and returns the first key whose keyId equals the given one. Later
     * duplicates are never reached, and no match returns null, which the caller turns into an
     * error. An empty keyId is rejected before the scan starts.
     */
    private static ApiSecretKey getSecretKey(List<ApiSecretKey> apiSecretKeys, String keyId) {
        Asserts.notEmpty(keyId, ApiErrorCode.SIGN_KEY_ID_NOT_EXIST);
        for (ApiSecretKey apiSecretKey : apiSecretKeys) {
            if (keyId.equals(apiSecretKey.getKeyId())) {
                return apiSecretKey;
            }
        }
        return null;
    }

    private static Signature getSignature(String uri, String method, Map<String, String> headers, Signature signature,
                                          ApiSecretKey apiSecretKey) {
        // The signature value is left null so that the signer computes it. The keyId comes from
        // the matched key, which equals the received one.
        Signature newSignature = new Signature(apiSecretKey.getKeyId(), signature.getAlgorithm(), null, signature.getHeaders());
        // The secret string's bytes, in the platform default charset, become the HMAC key. The JCA
        // name comes from the received algorithm; for HMAC_SHA256 it is the same HmacSHA256 that
        // the sign methods use.
        Key key = new SecretKeySpec(apiSecretKey.getSecretKey().getBytes(), signature.getAlgorithm().getPortableName());
        Signer signer = new Signer(key, newSignature);
        try {
            // An IOException raised while signing is wrapped in ApiException, so callers only have
            // to handle one unchecked type.
            return signer.sign(method, uri, headers);
        } catch (IOException e) {
            throw new ApiException("签名生成失败", e);
        }
    }

    /**
     * 仅对时间戳进行签名
     *
     * @param signRequest 签名模型
     * @return 包含时间戳、签名
     */
    public static SignResponse<String, String> signWithDate(SignRequest signRequest) {
        // Only the timestamp header is signed, so method and uri have no effect and are passed as
        // empty strings below.
        Signature signature = new Signature(signRequest.getKeyId(), Algorithm.HMAC_SHA256, null, new String[]{SignHeaderConstant.TIMESTAMP});
        Key key = new SecretKeySpec(signRequest.getSecretKey().getBytes(), "HmacSHA256");
        Map<String, String> headers = new HashMap<String, String>();
        // The timestamp is created here and returned with the signature. The receiver needs this
        // exact value to rebuild the signing string.
        headers.put(SignHeaderConstant.TIMESTAMP, getTimeStamp());
        Signer signer = new Signer(key, signature);
        Signature realSignature = null;
        try {
            realSignature = signer.sign("", "", headers);
        } catch (IOException e) {
            throw new ApiException("签名生成失败", e);
        }
        Asserts.notNull(realSignature, "签名为空，生成失败");
        SignResponse<String, String> signResponse = new SignResponse<>();
        // These literal keys equal TIMESTAMP and SIGNATURE_UPPER. The signature entry is the whole
        // formatted string (keyId, algorithm, headers, signature), which checkSignInner can parse
        // back.
        signResponse.put("x-teldanix-ts", headers.get(SignHeaderConstant.TIMESTAMP));
        signResponse.put("x-teldanix-Signature", realSignature.toString());
        return signResponse;
    }

    /**
     * 对请求的url，时间戳签名
     *
     * @param signRequest 签名模型
     * @param isResponse  是否为应答的签名，如果是应答的签名，对时间戳签名，否则对时间戳和请求uri签名
     * @return 包含时间戳、签名
     */
    public static SignResponse<String, String> signWithUriDate(SignRequest signRequest, boolean isResponse) {
        String uri = signRequest.getUri();
        String method = signRequest.getMethod();
        String[] signHeaders;
        // A response has no request line to bind, so only the timestamp is signed. A request puts
        // (request-target) first, and the library builds that entry from method and uri rather
        // than from the header map.
        if (isResponse) {
            signHeaders = new String[]{SignHeaderConstant.TIMESTAMP};
        } else {
            signHeaders = new String[]{SignHeaderConstant.REQUEST_TARGET, SignHeaderConstant.TIMESTAMP};
        }
        Signature signature = new Signature(signRequest.getKeyId(), Algorithm.HMAC_SHA256, null, signHeaders);
        Key key = new SecretKeySpec(signRequest.getSecretKey().getBytes(), "HmacSHA256");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(SignHeaderConstant.TIMESTAMP, getTimeStamp());
        Signer signer = new Signer(key, signature);
        Signature realSignature = null;
        try {
            // Method and uri affect the result only when (request-target) is in the header list,
            // which is the request case.
            realSignature = signer.sign(method, uri, headers);
        } catch (IOException e) {
            throw new ApiException("签名生成失败", e);
        }
        Asserts.notNull(realSignature, "签名为空，生成失败");
        SignResponse<String, String> signResponse = new SignResponse<>();
        signResponse.put(SignHeaderConstant.TIMESTAMP, headers.get(SignHeaderConstant.TIMESTAMP));
        signResponse.put(SignHeaderConstant.SIGNATURE_UPPER, realSignature.toString());
        return signResponse;
    }

    /**
     * 对请求或应答的body签名
     *
     * @param signRequest 签名模型
     * @return 包含时间戳、body摘要、签名
     */
    public static SignResponse<String, String> signWithBodyDate(SignRequest signRequest) {
        // The digest goes into the header map because the signer reads every listed value from the
        // map. Listing DIGEST before TIMESTAMP fixes the order of lines in the signing string.
        String digest = genDigestHeader(signRequest.getBody());
        Signature signature = new Signature(signRequest.getKeyId(), Algorithm.HMAC_SHA256, null, new String[]{SignHeaderConstant.DIGEST, SignHeaderConstant.TIMESTAMP});
        Key key = new SecretKeySpec(signRequest.getSecretKey().getBytes(), "HmacSHA256");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(SignHeaderConstant.DIGEST, digest);
        headers.put(SignHeaderConstant.TIMESTAMP, getTimeStamp());
        Signer signer = new Signer(key, signature);
        Signature realSignature = null;
        try {
            realSignature = signer.sign("", "", headers);
        } catch (IOException e) {
            throw new ApiException("签名生成失败", e);
        }
        Asserts.notNull(realSignature, "签名为空，生成失败");
        SignResponse<String, String> signResponse = new SignResponse<>();
        signResponse.put(SignHeaderConstant.TIMESTAMP, headers.get(SignHeaderConstant.TIMESTAMP));
        signResponse.put(SignHeaderConstant.SIGNATURE_UPPER, realSignature.toString());
        // The digest is returned so the caller can send it as a header next to the body; the
        // checker recomputes it from the body it receives.
        signResponse.put(SignHeaderConstant.DIGEST, headers.get(SignHeaderConstant.DIGEST));
        return signResponse;
    }

    /**
     * 对请求或应答的body和请求的url签名
     *
     * @param signRequest 签名模型
     * @param isResponse  是否为应答的签名，如果是应答的签名，对body和时间戳签名，否则对body、时间戳和请求uri签名
     * @return 包含时间戳、body摘要、签名
     */
    public static SignResponse<String, String> signWithUriBodyDate(SignRequest signRequest, boolean isResponse) {
        String uri = signRequest.getUri();
        String method = signRequest.getMethod();
        // The digest is computed before the header list is chosen, because both the request and
        // the response variants sign it.
        String digest = genDigestHeader(signRequest.getBody());
        String[] signHeaders;
        if (isResponse) {
            signHeaders = new String[]{SignHeaderConstant.DIGEST, SignHeaderConstant.TIMESTAMP};
        } else {
            // The order is request-target, digest, timestamp; the verifier follows whatever order
            // the authorization string lists.
            signHeaders = new String[]{SignHeaderConstant.REQUEST_TARGET, SignHeaderConstant.DIGEST, SignHeaderConstant.TIMESTAMP};
        }
        Signature signature = new Signature(signRequest.getKeyId(), Algorithm.HMAC_SHA256, null, signHeaders);
        Key key = new SecretKeySpec(signRequest.getSecretKey().getBytes(), "HmacSHA256");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(SignHeaderConstant.DIGEST, digest);
        headers.put(SignHeaderConstant.TIMESTAMP, getTimeStamp());
        Signer signer = new Signer(key, signature);
        Signature realSignature = null;
        try {
            realSignature = signer.sign(method, uri, headers);
        } catch (IOException e) {
            throw new ApiException("签名生成失败", e);
        }
        Asserts.notNull(realSignature, "签名为空，生成失败");
        SignResponse<String, String> signResponse = new SignResponse<>();
        signResponse.put(SignHeaderConstant.TIMESTAMP, headers.get(SignHeaderConstant.TIMESTAMP));
        signResponse.put(SignHeaderConstant.SIGNATURE_UPPER, realSignature.toString());
        signResponse.put(SignHeaderConstant.DIGEST, headers.get(SignHeaderConstant.DIGEST));
        return signResponse;
    }

    /**
     * 对应答的body和时间戳签名,并将时间戳，签名，body摘要放入header中
     *
     * @param httpServletResponse 原始应答
     * @param body                body体
     */
    public static void signWithBodyDate(HttpServletResponse httpServletResponse, byte[] body, String keyId, String secretKey) {
        // Follows the same steps as the SignRequest variant but writes the results directly onto
        // the servlet response.
        String digest = genDigestHeader(body);
        Signature signature = new Signature(keyId, Algorithm.HMAC_SHA256, null, new String[]{SignHeaderConstant.DIGEST, SignHeaderConstant.TIMESTAMP});
        Key key = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(SignHeaderConstant.DIGEST, digest);
        headers.put(SignHeaderConstant.TIMESTAMP, getTimeStamp());
        Signer signer = new Signer(key, signature);
        Signature realSignature = null;
        try {
            realSignature = signer.sign("", "", headers);
        } catch (IOException e) {
            throw new ApiException("签名生成失败", e);
        }
        Asserts.notNull(realSignature, "签名为空，生成失败");

        // addHeader appends rather than replaces, so calling this twice on one response repeats
        // the headers. Under the Servlet API, headers added after the response is committed are
        // ignored.
        httpServletResponse.addHeader(SignHeaderConstant.TIMESTAMP, headers.get(SignHeaderConstant.TIMESTAMP));
        httpServletResponse.addHeader(SignHeaderConstant.SIGNATURE_UPPER, realSignature.toString());
        httpServletResponse.addHeader(SignHeaderConstant.DIGEST, headers.get(SignHeaderConstant.DIGEST));
    }

    /**
     * 根据body生成数字摘要值
     * @param body                body体
     * @return digest             数字摘要值
     */
    private static String genDigestHeader(byte[] body) {
        // SHA-256 gives 32 bytes, and Base64 turns them into 44 characters with one '=' pad. The
        // result is "SHA-256=" followed by those 44 characters, and an empty body still hashes to
        // a fixed value.
        byte[] digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(SHA_256);
            digest = messageDigest.digest(body);
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is a checked exception, so it is wrapped in the unchecked
            // ApiException like the signing errors.
            throw new ApiException("签名生成失败, 摘要算法不存在", e);
        }
        return SignUtil.SHA_256 + "=" + new String(Base64.encodeBase64(digest));
    }

    private static String getTimeStamp() {
        // Milliseconds since the epoch from the local clock, in decimal, not seconds.
        return String.valueOf(new Date().getTime());
    }
}
