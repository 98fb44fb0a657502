/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api.info;

public enum AutoPollSuggestion {
    POLL_WHEN_UPDATED, NEVEY_AUTO_POLL
}
