/* Stand-in for the RPC core's filter settings of a binding: user filters and excluded system filters. */
package com.alipay.sofa.rpc.core.filter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SofaFilterConfig {

    private List<RpcFilter> userDefinedFilters = Collections.emptyList();

    private Set<String>     excludeSystemFilters = Collections.emptySet();

    public List<RpcFilter> getUserDefinedFilters() {
        return userDefinedFilters;
    }

    public void setUserDefinedFilters(List<RpcFilter> userDefinedFilters) {
        this.userDefinedFilters = userDefinedFilters;
    }

    public Set<String> getExcludeSystemFilters() {
        return excludeSystemFilters;
    }

    public void setExcludeSystemFilters(Set<String> excludeSystemFilters) {
        this.excludeSystemFilters = excludeSystemFilters;
    }

    public boolean isSofaFilterConfiged() {
        return !userDefinedFilters.isEmpty() || !excludeSystemFilters.isEmpty();
    }
}
