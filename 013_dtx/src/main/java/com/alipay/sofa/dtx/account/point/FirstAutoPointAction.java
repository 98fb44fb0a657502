/*
 * Declares a point-crediting operation keyed by business key and account.
 */
package com.alipay.sofa.dtx.account.point;

/**
 * 第一个积分服务
 * 
 *
 */
public interface FirstAutoPointAction {

    boolean addPoint(String businessKey, String accountNo, double point);

}
