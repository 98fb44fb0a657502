/*
 * Lets a ReferenceDefinition serve as a SOFA runtime BindingParam that reports the same "rest"
 * binding type as RestBinding.
 */
package com.alipay.sofa.rest.integration.rt.binding;

import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.api.client.param.BindingParam;

/**
 * Rest Binding Param
 *
 */
public class RestBindingParam extends ReferenceDefinition implements BindingParam {

    public BindingType getBindingType() {
        return RestBinding.REST_BINDING_TYPE;
    }
}
