/*
 * Singleton that exposes VIP domain resolution and VIP URL assembly, delegating to AddressUtil and
 * ZoneClientHolder.
 */
package com.alipay.zoneclient.api;

import com.alipay.antvip.client.VipResolvedResult;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;

/**
 *Vip Api 提供相关的vip接口
 *
 */
public class VipAdressProcess
{
	
	private static VipAdressProcess vipAdressProcessImpl=new VipAdressProcess();

    private VipAdressProcess(){}
	/**
     * get VipAdressProcess SingleInstance
     *@return  VipAdressProcess
     */
	public static VipAdressProcess getInstance(){
		return vipAdressProcessImpl;
	} 
    /**
	 * 调用具象化vip hsf接口
	 * @param domainName  vip域名
	 * @return  VipResolvedResult 域名解析的内容
	 */
	public VipResolvedResult antvipProcess(String domainName){
		// Resolution is delegated directly to AddressUtil.
		return AddressUtil.antvipProcess(domainName);
	}
	/**
     * 获得vip的host
     */
    public String assemblyVip(String serviceName, String targetURL, String targetZone,
                         String selfapp, boolean enforce) {
        // The URL is rewritten only in zone mode when enforce is false; with enforce true the
        // given targetURL is returned unchanged.
        if (!enforce && ZoneClientHolder.isZoneMode()) {
            targetURL = ZoneClientHolder.getVIPUrl(serviceName, selfapp, targetURL,
                targetZone,null);
        }
        return targetURL;
    }
	 
	

}
