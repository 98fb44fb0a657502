/*
 * Holds one application's binding state: consumers still unbound, consumers already bound grouped
 * by the providing application's name, and the providers it publishes, found by interface name.
 */
package com.alipay.sofa.rpc.multideploy.binding.service;

import com.alipay.sofa.rpc.multideploy.binding.model.ProviderBindingModel;
import com.alipay.sofa.rpc.multideploy.binding.model.RemotingBindingModel;

import java.util.List;

public interface ApplicationRemotingBinding {

    void updateBinding(String bindingAppName, List<RemotingBindingModel> bindingeds);

    void updateUnbinding(String bindingAppName, List<RemotingBindingModel> unbindingeds);

    List<RemotingBindingModel> getUnbindings();

    ProviderBindingModel queryProvider(String interfaceName);

    List<RemotingBindingModel> getBindingsByAppName(String appName);
}
