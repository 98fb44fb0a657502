/* Stand-in for the VIP resolver client. */
package com.telnonor.antvip.client;

import com.telnonor.antvip.common.exception.AntVipIOException;
import com.telnonor.antvip.common.exception.DomainNotFoundException;

import java.util.List;

public interface AntVipClient {

    List<RealServer> getRealServers(AntVipInstanceInfo instanceInfo) throws AntVipIOException,
                                                                     DomainNotFoundException;

    void addListener(AntVipInstanceInfo instanceInfo, AntVipListener listener);
}
