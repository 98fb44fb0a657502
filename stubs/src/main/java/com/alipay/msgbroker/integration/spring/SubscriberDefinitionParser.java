/* Stand-in for the message broker's <subscriber> tag. */
package com.alipay.msgbroker.integration.spring;

public class SubscriberDefinitionParser extends AbstractEndpointDefinitionParser {

    @Override
    public String supportTagName() {
        return "subscriber";
    }
}
