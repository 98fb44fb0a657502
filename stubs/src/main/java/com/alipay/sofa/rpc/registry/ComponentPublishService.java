/* Stand-in for the RPC core's decision whether an application publishes its services (one or all) to the registries. */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface ComponentPublishService {

    boolean needPublishSingleInterface(String appName, ServiceMetadata serviceMetadata);

    boolean needPublishInterface(String appName);
}
