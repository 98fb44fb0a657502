/* Stand-in for the registry client's signer of registrations. */
package com.alipay.sofa.registry.client.auth;

import com.alipay.sofa.registry.core.model.BaseRegister;

import java.util.Map;

public interface AuthManager {

    Map<String, String> getAuthContent(BaseRegister register);
}
