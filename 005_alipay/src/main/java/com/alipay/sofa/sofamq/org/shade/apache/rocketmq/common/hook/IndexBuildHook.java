/*
 * Declares an ordered hook that is handed a message just before an index is built for it.
 */
package com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.hook;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;

public interface IndexBuildHook extends OrderedHook {

    /**
     * Executed before building index
     */
    void beforeIndexBuild(MessageExt msg);
}
