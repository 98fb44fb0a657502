/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api.info;

public abstract class AutoPollFriendlyInfo<T> implements Info<T> {
    public abstract AutoPollSuggestion autoPollSuggest();

    public long lastModifiedTime() {
        return -1L;
    }
}
