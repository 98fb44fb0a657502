/* Stand-in for the cloud auth library's credentials: an access key and its secret. */
package com.alipay.sofa.cloud.auth;

public interface Credentials {

    String getAccessKeyId();

    String getAccessKeySecret();
}
