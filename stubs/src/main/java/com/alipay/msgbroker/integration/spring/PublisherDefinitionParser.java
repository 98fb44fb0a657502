/* Stand-in for the message broker's <publisher> tag. */
package com.alipay.msgbroker.integration.spring;

public class PublisherDefinitionParser extends AbstractEndpointDefinitionParser {

    @Override
    public String supportTagName() {
        return "publisher";
    }
}
