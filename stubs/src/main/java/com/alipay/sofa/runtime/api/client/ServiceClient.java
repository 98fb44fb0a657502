/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.client;

import com.alipay.sofa.runtime.api.client.param.ServiceParam;

public interface ServiceClient {
    void service(ServiceParam serviceParam);
}
