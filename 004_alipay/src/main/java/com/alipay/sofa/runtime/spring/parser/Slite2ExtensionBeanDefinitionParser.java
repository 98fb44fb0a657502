/*
 * Exposes the inherited extension parser through the tag-name contract; with an empty body,
 * supportTagName must come from the parent class.
 */
package com.alipay.sofa.runtime.spring.parser;

import com.alipay.boot.middleware.config.spring.namespace.spi.Slite2MiddlewareTagNameSupport;
import com.alipay.sofa.runtime.ext.spring.parser.ExtensionBeanDefinitionParser;

public class Slite2ExtensionBeanDefinitionParser extends ExtensionBeanDefinitionParser implements
                                                                                      Slite2MiddlewareTagNameSupport {
}
