/* Stand-in for the VIP client: resolves a VIP domain to its real servers. */
package com.alipay.sofa.sofamq.com.shade.alipay.antvip.client;

import com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception.AntVipIOException;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception.DomainNotFoundException;

import java.util.List;

public interface AntVipClient {

    boolean exist(String domain);

    List<RealServer> getRealServers(String domain) throws AntVipIOException, DomainNotFoundException;

    void close();
}
