/*
 * Declares a second two-phase point action: the annotation on prepareAddPoint names commit and
 * rollback as its second-phase methods, which receive only the BusinessActionContext, not the
 * account or points.
 */
package com.alipay.sofa.dtx.account.point;

import com.alipay.dtx.client.core.api.domain.BusinessActionContext;
import com.alipay.dtx.client.core.spi.TwoPhaseBusinessAction;
import com.alipay.dtx.remoting.annotation.InjvmRemoting;

/**
 * 第二个积分服务
 * 
 *
 */
@InjvmRemoting
public interface SecondTccPointAction {

    @TwoPhaseBusinessAction(name = "SecondTccPointAction", commitMethod = "commit", rollbackMethod = "rollback")
    boolean prepareAddPoint(BusinessActionContext businessActionContext, String accountNo,
                            double point);

    boolean commit(BusinessActionContext businessActionContext);

    boolean rollback(BusinessActionContext businessActionContext);

}
