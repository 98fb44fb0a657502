/*
 * Serializable holder for details of a request that began on the web: page URL, uid, session id,
 * page parameters, IP group, business type id and a string extension map. It also keeps a JVM-wide
 * static map from uid to business_type_id that every instance shares. addUid2Bti records the
 * current instance's pair, deleteUid2Bti removes it, and the static getBtiByUid looks one up.
 */
package com.alipay.sofa.service.hsf.service.ctx;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 由web发起的请求的上下文信息
 * 
 */
public class WebUniformContextInfo implements Serializable {
	private static final long serialVersionUID = -7375139247657052942L;
	private String pageUrl;
	private String uid;
	private String jsessionId;
	private String pageParams;
	private String ipGroup;
	private boolean from_msg=false;//  调用发起者是否是MSG的角色
	private String business_type_id;
	/**
	 * Plain HashMap with no synchronization; adding an existing key replaces its value.
	 */
	private Map<String, String> extend_props = new HashMap<String, String>();
	// 全局的 uid -> business_type_id 映射
	private static Map<String, String> uid2bti = Collections.synchronizedMap(new HashMap<String, String>());

	public boolean isFrom_msg() {
		return from_msg;
	}

	public void setFrom_msg(boolean from_msg) {
		this.from_msg = from_msg;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getJsessionId() {
		return jsessionId;
	}

	public void setJsessionId(String jsessionId) {
		this.jsessionId = jsessionId;
	}

	public String getPageParams() {
		return pageParams;
	}

	public void setPageParams(String pageParams) {
		this.pageParams = pageParams;
	}

	public String getIpGroup() {
		return ipGroup;
	}

	public void setIpGroup(String ipGroup) {
		this.ipGroup = ipGroup;
	}

	public String getBusiness_type_id() {
		return business_type_id;
	}

	public void setBusiness_type_id(String business_type_id) {
		this.business_type_id = business_type_id;
	}

	public void addExtendProp(String key, String value) {
		extend_props.put(key, value);
	}

	public String getExtendProp(String key) {
		return extend_props.get(key);
	}

	public void deleteUid2Bti() {
		// A null or whitespace-only uid is ignored. Otherwise the entry for this uid is removed,
		// whatever business type it currently maps to.
		if (uid != null && !uid.trim().isEmpty()) {
			uid2bti.remove(uid);
		}
	}

	public void addUid2Bti() {
		// Both values must be non-blank. A later call with the same uid overwrites the earlier
		// mapping.
		if (uid != null && !uid.trim().isEmpty() && business_type_id != null && !business_type_id.trim().isEmpty()) {
			uid2bti.put(uid, business_type_id);
		}
	}

	public static String getBtiByUid(String uid) {
		// Returns null for a uid that was never registered or has been removed.
		return uid2bti.get(uid);
	}
}
