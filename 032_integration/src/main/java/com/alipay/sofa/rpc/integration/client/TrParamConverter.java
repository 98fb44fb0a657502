/*
 * Turns a TRBindingParameter into an AlipayTrBindingParam. convert copies the connection, timeout,
 * VIP, callback, transaction and filter settings across one setter at a time, then hands off to
 * convertMethodInfo to rebuild the per-method list. Method conversion normalizes each invoke type
 * and pulls a per-method timeout out of the method's special map. getBindingType returns
 * BindingType.tr, naming the binding kind this converter serves.
 */
package com.alipay.sofa.rpc.integration.client;

import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.runtime.alipaycomp.spi.service.ParamConverter;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.service.api.BindingType;
import com.alipay.sofa.service.api.client.TRBindingMethodInfo;
import com.alipay.sofa.service.api.client.TRBindingParameter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a TR binding parameter into an {@link AlipayTrBindingParam}.
 */
public class TrParamConverter implements ParamConverter<TRBindingParameter> {

    @Override
    public BindingParam convert(TRBindingParameter bindingParameter) {
        // A fresh target object is built on every call, so no state is shared between conversions.
        AlipayTrBindingParam bindingParam = new AlipayTrBindingParam();
        bindingParam.setTestUrl(bindingParameter.getTestURL());
        bindingParam.setGroupId(bindingParameter.getGroupId());
        bindingParam.setVipUrl(bindingParameter.getCompatibleVIPUrl());
        bindingParam.setVipEnforce(bindingParameter.isVip_enforce());
        bindingParam.setVipOnly(bindingParameter.isVip_only());
        bindingParam.setQuality(bindingParameter.getQuality());
        bindingParam.setReliable(bindingParameter.getReliable());
        bindingParam.setSyncTxHandler(bindingParameter.getSyncTxHandler());
        bindingParam.setSyncTxHandlerBeanRef(bindingParameter.getSyncTxHandlerBeanRef());
        bindingParam.setSyncTxHandlerClass(bindingParameter.getSyncTxHandlerClass());
        bindingParam.setCallbackHandler(bindingParameter.getCallbackHandler());
        bindingParam.setCallbackClass(bindingParameter.getCallbackHandlerClass());
        bindingParam.setCallbackRef(bindingParameter.getCallbackHandlerBeanRef());
        bindingParam.setClientConnectionRetry(bindingParameter.getClientConnectionRetry());
        bindingParam.setClientConnectionNum(bindingParameter.getClientConnectionNum());
        bindingParam.setClientConnectionTimeout(bindingParameter.getClientConnectionTimeout());
        bindingParam.setClientIdleTimeout(bindingParameter.getClientIdleTimeout());
        bindingParam.setClientReadIdleTimeout(bindingParameter.getClientReadIdleTimeout());
        // The source's general timeout lands in the client timeout slot; the names differ on the
        // two sides.
        bindingParam.setClientTimeout(bindingParameter.getTimeout());
        bindingParam.setAddressFilter(bindingParameter.getAddressFilter());
        bindingParam.setServiceListener(bindingParameter.getServiceListener());
        bindingParam.setElasticProxyTimeout(bindingParameter.getElasticProxyTimeout());
        bindingParam.setTimeoutInMultiple(bindingParameter.isTimeoutInMultiple());
        bindingParam.setInterfaceVersion(bindingParameter.getInterfaceVersion());

        // Runs after the scalar copies and only adds method infos, so the order relative to the
        // setters above does not matter.
        convertMethodInfo(bindingParam, bindingParameter);
        return bindingParam;
    }

    public BindingType getBindingType() {
        return BindingType.tr;
    }

    /**
     * Leaves the target's method infos untouched when the source list is null or empty; otherwise
     * it replaces them with one converted entry per source entry, in the same order.
     */
    private void convertMethodInfo(AlipayTrBindingParam bindingParam, TRBindingParameter bindingParameter) {
        {
            // invoke type
            List<TRBindingMethodInfo> oldMethodInfos = bindingParameter.getMethodInfos();
            if (null != oldMethodInfos && !oldMethodInfos.isEmpty()) {
                List<TrBindingMethodInfo> newMethodInfos = new ArrayList<TrBindingMethodInfo>(oldMethodInfos.size());
                for (TRBindingMethodInfo methodInfo : oldMethodInfos) {
                    AlipayTrBindingMethodInfo newMethodInfo = new AlipayTrBindingMethodInfo();
                    newMethodInfo.setName(methodInfo.getName());
                    newMethodInfo.setRetry(methodInfo.getRetry());
                    newMethodInfo.setSyncTx(methodInfo.isSyncTx());
                    newMethodInfo.setReAck(methodInfo.isReAck());
                    String invokeType = methodInfo.getType();
                    newMethodInfo.setType(invokeType);
                    // The raw type is set first and overwritten only in two cases: a null or empty
                    // type defaults to "oneway", and "reliablecallback" becomes "reliable" with
                    // the reliable-callback flag set. Any other value passes through unchanged.
                    if (Strings.isNullOrEmpty(invokeType)) {
                        newMethodInfo.setType("oneway");
                    } else if ("reliablecallback".equals(invokeType)) {
                        newMethodInfo.setType("reliable");
                        newMethodInfo.setReliableCallback(true);
                    }
                    // All special entries are copied before the timeout step, so the _TIMEOUT
                    // written below replaces any copied value.
                    newMethodInfo.getMethodProperties().putAll(methodInfo.getMethodSpecial());

                    // timeout
                    String timeout = (String) methodInfo.getMethodSpecial().get("_TIMEOUT");
                    // "_TIMEOUT" wins, and "clientTimeout" is read only when "_TIMEOUT" is missing
                    // or empty. The values are cast to String, so a non-string entry throws
                    // ClassCastException.
                    if (Strings.isNullOrEmpty(timeout)) {
                        timeout = (String) methodInfo.getMethodSpecial().get("clientTimeout");
                    }
                    // For example, with no "_TIMEOUT" and "clientTimeout" = "3000", the timeout
                    // becomes 3000 and the properties gain "_TIMEOUT" = "3000" next to
                    // "clientTimeout". A non-numeric string makes Integer.parseInt throw
                    // NumberFormatException, which ends the whole conversion.
                    if (!Strings.isNullOrEmpty(timeout)) {
                        newMethodInfo.setTimeout(Integer.parseInt(timeout));
                        newMethodInfo.addMethodProperties("_TIMEOUT", timeout);
                    }

                    newMethodInfos.add(newMethodInfo);
                }
                bindingParam.setMethodInfos(newMethodInfos);
            }
        }
    }

}
