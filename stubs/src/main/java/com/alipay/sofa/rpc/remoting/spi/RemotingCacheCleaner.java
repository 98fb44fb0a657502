/* Stand-in for the RPC core's remoting SPI: drops the caches a transport keeps for the classes of one class loader (an undeployed application). */
package com.alipay.sofa.rpc.remoting.spi;

public interface RemotingCacheCleaner {

    void clearCache(Object classloader);
}
