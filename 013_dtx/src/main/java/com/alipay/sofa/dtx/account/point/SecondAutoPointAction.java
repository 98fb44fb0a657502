/*
 * Declares a second point-crediting operation keyed by business key and account.
 */
package com.alipay.sofa.dtx.account.point;

/**
 * 第二个积分服务
 * 
 *
 */
public interface SecondAutoPointAction {

    boolean addPoint(String businessKey, String accountNo, double point);

}
