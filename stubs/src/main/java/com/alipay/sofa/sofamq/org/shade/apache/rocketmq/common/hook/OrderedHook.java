/* Stand-in for the modified message-queue client's hook base type: a hook that runs in a set order among the others of its kind. The public client has none; nothing calls a member of it. */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.hook;

public interface OrderedHook {
}
