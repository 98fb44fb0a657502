/*
 * Single hook that performs the actual service or reference binding for Client's builders, fetched
 * from the framework injector.
 */
package com.alipay.sofa.service.api.client;

import com.alipay.sofa.runtime.api.client.ClientFactory;

import java.util.List;

public interface ClientInternal<T> {

    T doBinding(boolean isService, String uniqId, Class<T> serviceClass, T serviceObj,
                List<CommonBindingParameter> bindingParameterList, ClientFactory clientFactory);

}
