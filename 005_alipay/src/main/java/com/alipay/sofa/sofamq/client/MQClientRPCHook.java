/*
 * Before each request goes out, gathers the request's fields, adds the access key and any security
 * token, writes them all back, and appends a Signature field computed over the values. Responses
 * are left as they are.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.auth.authority.SessionCredentials;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.remoting.RPCHook;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.remoting.protocol.RemotingCommand;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs every request with the session credentials: the access key, and an HmacSHA1 with the secret key over the
 * request's fields in key order followed by its body.
 */
public class MQClientRPCHook implements RPCHook {

    private final SessionCredentials sessionCredentials;

    public MQClientRPCHook(SessionCredentials sessionCredentials) {
        this.sessionCredentials = sessionCredentials;
    }

    @Override
    public void doBeforeRequest(String remoteAddr, RemotingCommand request) {
        // Moves the custom header into the ext fields first, so its values are part of what is
        // signed.
        request.makeCustomHeaderToNet();
        // A TreeMap orders fields by key, which fixes the order of signing, and only values are
        // concatenated: {Topic=t, AccessKey=ak} gives "akt".
        TreeMap<String, String> fields = new TreeMap<String, String>();
        if (request.getExtFields() != null) {
            fields.putAll(request.getExtFields());
        }
        fields.put("AccessKey", sessionCredentials.getAccessKey());
        if (sessionCredentials.getSecurityToken() != null) {
            fields.put("SecurityToken", sessionCredentials.getSecurityToken());
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            request.addExtField(field.getKey(), field.getValue());
            content.append(field.getValue());
        }
        // Added after the content is built, so the signature does not cover itself.
        request.addExtField("Signature", sign(content.toString(), request.getBody()));
    }

    @Override
    public void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response) {
    }

    private String sign(String content, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // A null secret key throws here and comes out as the IllegalStateException below.
            mac.init(new SecretKeySpec(sessionCredentials.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            mac.update(content.getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                mac.update(body);
            }
            // HmacSHA1 yields 20 bytes, which Base64 turns into 28 characters.
            return Base64.getEncoder().encodeToString(mac.doFinal());
        } catch (Exception e) {
            throw new IllegalStateException("can not sign the request", e);
        }
    }
}
