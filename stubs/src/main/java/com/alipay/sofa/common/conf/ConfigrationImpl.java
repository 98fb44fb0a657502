/* Stand-in for the legacy configuration API. */
package com.alipay.sofa.common.conf;

public class ConfigrationImpl {
}
