/*
 * Publishes a service or obtains a reference through the SOFA client API, converting each common
 * binding parameter with ParamConvertUtil. The isService flag picks the branch. Publishing returns
 * null, while the reference branch returns whatever object the reference client produces.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.api.client.ClientFactory;
import com.alipay.sofa.runtime.api.client.ReferenceClient;
import com.alipay.sofa.runtime.api.client.ServiceClient;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.api.client.param.ReferenceParam;
import com.alipay.sofa.runtime.api.client.param.ServiceParam;
import com.alipay.sofa.service.api.client.ClientInternal;
import com.alipay.sofa.service.api.client.CommonBindingParameter;

import java.util.ArrayList;
import java.util.List;

public class ClientInternalImpl<T> implements ClientInternal<T> {
    @Override
    public T doBinding(boolean isService, String uniqId, Class<T> serviceClass, T serviceObj,
                       List<CommonBindingParameter> bindingParameterList, ClientFactory clientFactory) {

        if (isService) {
            ServiceParam serviceParam = new ServiceParam();
            serviceParam.setUniqueId(uniqId);
            serviceParam.setInterfaceType(serviceClass);
            serviceParam.setInstance(serviceObj);
            // A null binding list leaves the service with an empty binding list, not a null one.
            List<BindingParam> serviceParamList = new ArrayList<BindingParam>();
            if (bindingParameterList != null) {
                for (CommonBindingParameter parameter : bindingParameterList) {
                    // The converter is chosen by the parameter's binding type; a type with no
                    // registered converter yields null.
                    BindingParam bindingParam = ParamConvertUtil.convert(parameter);
                    serviceParamList.add(bindingParam);
                }
            }
            serviceParam.setBindingParams(serviceParamList);
            ServiceClient serviceClient = clientFactory.getClient(ServiceClient.class);
            serviceClient.service(serviceParam);
            return null;
        } else {
            ReferenceParam referenceParam = new ReferenceParam();
            referenceParam.setInterfaceType(serviceClass);
            referenceParam.setUniqueId(uniqId);
            // Defaults: local-first lookup is on and the reference is not a JVM service; a single
            // binding parameter can override local-first.
            referenceParam.setLocalFirst(true);
            referenceParam.setJvmService(false);
            if (bindingParameterList != null && !bindingParameterList.isEmpty()) {
                // A reference takes at most one binding, so two or more parameters fail, while an
                // empty or null list keeps the defaults.
                if (bindingParameterList.size() != 1) {
                    throw new RuntimeException("只能有一个bindingParameter "
                                               + bindingParameterList.size());
                }
                CommonBindingParameter parameter = bindingParameterList.get(0);
                referenceParam.setBindingParam(ParamConvertUtil.convert(parameter));
                referenceParam.setLocalFirst(parameter.isLocalFirst());
            }
            ReferenceClient referenceClient = clientFactory.getClient(ReferenceClient.class);
            // The cast is unchecked; the result is typed only by the serviceClass passed in.
            return (T) referenceClient.reference(referenceParam);
        }

    }
}
