/*
 * Exposes the inherited extension-point parser through the tag-name contract; with no members of
 * its own, supportTagName must be inherited from the parent class.
 */
package com.alipay.sofa.runtime.spring.parser;

import com.alipay.boot.middleware.config.spring.namespace.spi.Slite2MiddlewareTagNameSupport;
import com.alipay.sofa.runtime.ext.spring.parser.ExtensionPointBeanDefinitionParser;

public class Slite2ExtensionPointBeanDefinitionParser extends ExtensionPointBeanDefinitionParser
                                                      implements
                                                      Slite2MiddlewareTagNameSupport {
}
