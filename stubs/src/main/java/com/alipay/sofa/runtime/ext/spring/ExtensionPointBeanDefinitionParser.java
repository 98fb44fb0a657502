/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.ext.spring;

/** The extension-point parser under the name the legacy plug-in hooks use. */
public class ExtensionPointBeanDefinitionParser extends
                                               com.alipay.sofa.runtime.ext.spring.parser.ExtensionPointBeanDefinitionParser {
    private static final ExtensionPointBeanDefinitionParser INSTANCE = new ExtensionPointBeanDefinitionParser();

    public static ExtensionPointBeanDefinitionParser getInstance() {
        return INSTANCE;
    }
}
