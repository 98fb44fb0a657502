package com.alipay.sofa.rest.client.event;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.event.Event;

/**
 * provide an event which will be triggered once ReferenceDefinition has been resolved.
 *
 */
public class ReferenceDefinitionResolvedEvent extends Event<ReferenceDefinition> {

    /**
     * constructor
     *
     * @param referenceDefinition reference definition
     */
    public ReferenceDefinitionResolvedEvent(ReferenceDefinition referenceDefinition) {
        // The payload is the definition as parsed, after any post processors have run and it has
        // passed validation.
        super(referenceDefinition);
    }

}
