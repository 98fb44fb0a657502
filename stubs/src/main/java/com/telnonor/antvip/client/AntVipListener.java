/* Stand-in for the VIP resolver's listener of a product's server list. */
package com.telnonor.antvip.client;

import java.util.List;

public interface AntVipListener {

    void onChanged(List<RealServer> realServers);
}
