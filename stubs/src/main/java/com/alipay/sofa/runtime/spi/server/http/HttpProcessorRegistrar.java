/* Stand-in for the runtime core. */
package com.alipay.sofa.runtime.spi.server.http;

public class HttpProcessorRegistrar {
}
