/* Stand-in for the enterprise RPC client's context-closed listener. */
package com.alipay.boot.sofarpc.spring.listener;

import com.alipay.sofa.rpc.boot.context.ApplicationContextClosedListener;

public class RpcApplicationContextClosedListener extends ApplicationContextClosedListener {
}
