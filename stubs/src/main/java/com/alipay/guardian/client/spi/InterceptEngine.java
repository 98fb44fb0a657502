/* Stand-in for the limiting client's intercept engine SPI. */
package com.alipay.guardian.client.spi;

public interface InterceptEngine {
}
