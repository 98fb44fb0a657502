/*
 * Parameters for a tcpm binding; it adds nothing to the base flags except reporting the tcpm
 * binding type.
 */
package com.alipay.sofa.service.api.client;

import com.alipay.sofa.service.api.BindingType;

/**
 * SOFA TCPM 服务绑定
 * 
 *
 */
public class TCPMBindingParameter extends CommonBindingParameter {
    public BindingType getBindingType() {
        return BindingType.tcpm;
    }

}
