/* Stand-in for the runtime core: an HTTP path a plug-in serves, registered as an OSGi service. */
package com.alipay.sofa.runtime.spi.server.http;

import com.alipay.remoting.http.HttpProcessor;

public interface HttpProcessorRegistrar {
    String getPath();

    HttpProcessor getProcessor();
}
