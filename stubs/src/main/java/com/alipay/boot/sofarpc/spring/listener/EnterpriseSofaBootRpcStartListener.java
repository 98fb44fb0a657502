/* Stand-in for the enterprise RPC client's start listener. */
package com.alipay.boot.sofarpc.spring.listener;

import com.alipay.sofa.rpc.boot.context.SofaBootRpcStartListener;

public class EnterpriseSofaBootRpcStartListener extends SofaBootRpcStartListener {
}
