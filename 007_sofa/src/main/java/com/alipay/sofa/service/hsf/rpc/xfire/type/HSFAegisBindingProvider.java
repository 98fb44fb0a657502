package com.alipay.sofa.service.hsf.rpc.xfire.type;

/**
 * @see com.alipay.sofa.rpc.remoting.ws.type.HSFAegisBindingProvider
 */
@Deprecated
public class HSFAegisBindingProvider extends com.alipay.sofa.rpc.remoting.ws.type.HSFAegisBindingProvider {

}
