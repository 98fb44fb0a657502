/*
 * Adds the tag-name contract to the inherited service parser; supportTagName is inherited.
 */
package com.alipay.sofa.runtime.spring.parser;

import com.alipay.boot.middleware.config.spring.namespace.spi.Slite2MiddlewareTagNameSupport;

public class Slite2ServiceDefinitionParser extends ServiceDefinitionParser implements
                                                                          Slite2MiddlewareTagNameSupport {
}
