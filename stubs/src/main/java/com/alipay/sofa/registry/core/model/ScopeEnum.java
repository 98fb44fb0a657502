/* Stand-in for the registry client's subscription scopes. */
package com.alipay.sofa.registry.core.model;

public enum ScopeEnum {
    zone, dataCenter, global
}
