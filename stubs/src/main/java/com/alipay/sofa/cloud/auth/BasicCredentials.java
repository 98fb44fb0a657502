/* Stand-in for the cloud auth library's plain credentials. */
package com.alipay.sofa.cloud.auth;

public class BasicCredentials implements Credentials {

    private final String accessKeyId;

    private final String accessKeySecret;

    public BasicCredentials(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getAccessKeySecret() {
        return accessKeySecret;
    }
}
