/* Stand-in for the Spring Boot runtime's tag-name SPI: the Boot form of the runtime's
   TagNameSupport, so its parsers register in the runtime's namespace handlers too. */
package com.alipay.sofa.boot.spring.namespace.spi;

import com.alipay.sofa.runtime.spi.spring.TagNameSupport;

public interface SofaBootTagNameSupport extends TagNameSupport {

    /**
     * the element name this parser handles, e.g. "rest-server"
     */
    String supportTagName();
}
