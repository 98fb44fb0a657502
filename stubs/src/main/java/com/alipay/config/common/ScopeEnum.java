/* Stand-in for the config-server client's subscription scopes. */
package com.alipay.config.common;

public enum ScopeEnum {
    zone, idc, global
}
