/* Stand-in for the enterprise RPC client's provider settings helper. */
package com.alipay.boot.sofarpc.adapter.helper;

import com.alipay.sofa.rpc.boot.runtime.adapter.helper.ProviderConfigHelper;

public class EnterpriseProviderConfigHelper extends ProviderConfigHelper {
}
