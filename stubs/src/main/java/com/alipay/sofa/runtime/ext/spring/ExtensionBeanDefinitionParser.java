/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.ext.spring;

/** The extension parser under the name the legacy plug-in hooks use. */
public class ExtensionBeanDefinitionParser extends
                                          com.alipay.sofa.runtime.ext.spring.parser.ExtensionBeanDefinitionParser {
    private static final ExtensionBeanDefinitionParser INSTANCE = new ExtensionBeanDefinitionParser();

    public static ExtensionBeanDefinitionParser getInstance() {
        return INSTANCE;
    }
}
