/* Stand-in for the RPC core's TR connection holders: how TR calls get their remoting client. */
package com.alipay.sofa.rpc.remoting.tr;

import com.alipay.sofa.rpc.remoting.spi.ConnectionHolder;

public abstract class TrConnectionHolder implements ConnectionHolder {
}
