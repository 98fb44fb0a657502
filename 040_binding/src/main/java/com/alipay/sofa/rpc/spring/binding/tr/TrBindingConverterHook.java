/*
 * Turns the child elements of a TR binding XML element into an AlipayTrBindingParam, then resolves
 * object references through Spring. createParameter rejects a <compatible> child. For a reference
 * (in-binding) it reads <global-attrs>, <reliable>, <vip> and <zproxy>; for a service it reads
 * only <global-attrs>. postProcessParameter runs afterwards: it swaps a string address filter for
 * the bean of that name and builds the sync-tx handler from the names parsed out of
 * <reliable><syncTxHandler/>. Numeric attributes use -10 as the "not set" marker, and setters are
 * called only when the parsed value passes a range check.
 */
package com.alipay.sofa.rpc.spring.binding.tr;

import com.alibaba.common.lang.StringUtil;
import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.spring.binding.spi.BindingConverterHook;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;
import com.google.common.base.Strings;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * TR Binding属性解析
 */
public class TrBindingConverterHook implements BindingConverterHook<TrBindingParam> {

	/**
	 * Attribute names read from <global-attrs> on the reference side.
	 */
	public static final String TAG_ADDRESSFILTER = "addressFilter";
	public static final String TAG_SERVICELISTENER = "serviceListener";

	@Override
	public TrBindingParam createParameter(Element element,
			BindingConverterContext bindingConverterContext) {
		AlipayTrBindingParam param = new AlipayTrBindingParam();
		boolean inBinding = bindingConverterContext.isInBinding();

		Element compatibleElement = DomUtils.getChildElementByTagName(element,
				"compatible");
		if (compatibleElement != null) {
			// Any <compatible> child fails the whole parse instead of being ignored.
			throw new IllegalArgumentException(
					"In sofa4 schema, it is no longer support <compatible /> element!");
		}

		// global parse
		Element attributesElement = DomUtils.getChildElementByTagName(element,
				"global-attrs");
		Element reliableElement = DomUtils.getChildElementByTagName(element,
				"reliable");
		Element vipElement = DomUtils
				.getChildElementByTagName(element, "vip");
		Element zpElement = DomUtils.getChildElementByTagName(element,
				"zproxy");

		// 引用端与发布端分别处理
		if (inBinding) {
			// Each parser returns at once when its element is absent, so the lookups above may
			// pass null.
			doParseReferAttrElement(attributesElement, param);
			doParseReferReliableElement(reliableElement, param);
			doParseReferVipElement(vipElement,param);
			doParseReferZpElement(zpElement,param);

		} else {
			doParseSerAttrElement(attributesElement, param);
		}
		return param;
	}

	@Override
	public void postProcessParameter(TrBindingParam param, Element element,
			BindingConverterContext bindingConverterContext) {
		Object addressFilter = ((AlipayTrBindingParam) param)
				.getAddressFilter();
		// A string is taken as a bean name. If it is blank, or there is no application context, it
		// becomes null; otherwise getBean resolves it. A non-string value, including null, is left
		// as it is.
		if (addressFilter instanceof String) { // 从bean获取addressFilter
			String beanId = (String) addressFilter;
			if (StringUtil.isNotBlank(beanId)
					&& bindingConverterContext.getApplicationContext() != null) {
				addressFilter = bindingConverterContext.getApplicationContext()
						.getBean((String) addressFilter);
			} else {
				addressFilter = null;
			}
		}
		((AlipayTrBindingParam) param).setAddressFilter(addressFilter);
		// 事务回查: the sync-tx handler of <reliable><syncTxHandler/>, a bean ref before a class
		AlipayTrBindingParam alipayParam = (AlipayTrBindingParam) param;
		// A handler that is already set is kept; only a null one is built.
		if (alipayParam.getSyncTxHandler() == null) {
			alipayParam.setSyncTxHandler(newSyncTxHandler(alipayParam,
					bindingConverterContext));
		}
	}

	private Object newSyncTxHandler(AlipayTrBindingParam param,
			BindingConverterContext bindingConverterContext) {
		// ref wins over class. A non-blank ref with an application context returns that bean, and
		// the class name is never looked at.
		String beanRef = param.getSyncTxHandlerBeanRef();
		if (StringUtil.isNotBlank(beanRef)
				&& bindingConverterContext.getApplicationContext() != null) {
			return bindingConverterContext.getApplicationContext().getBean(beanRef);
		}
		String clazz = param.getSyncTxHandlerClass();
		// With no class name there is no handler, and null is returned.
		if (!StringUtil.isNotBlank(clazz)) {
			return null;
		}
		try {
			// The class is loaded and initialised through the application's class loader and needs
			// an accessible no-argument constructor. Any failure becomes an
			// IllegalArgumentException that names the class.
			return Class.forName(clazz, true,
					bindingConverterContext.getAppClassLoader()).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("syncTxHandler " + clazz
					+ " can't be created", e);
		}
	}

	protected void doParseReferAttrElement(Element attrElement,
			AlipayTrBindingParam param) {
		if (attrElement == null) {
			return;
		}
		// A missing priority gives -10 and is skipped, so only values of 0 and up reach the param.
		// A non-numeric value throws.
		int priority = parseInt(attrElement.getAttribute("priority"));
		if (priority >= 0) {
			param.setPriority(priority);
		}
		// Both are stored as raw strings; postProcessParameter later turns the address filter into
		// a bean.
		param.setAddressFilter(attrElement.getAttribute(TAG_ADDRESSFILTER));
		param.setServiceListener(attrElement.getAttribute(TAG_SERVICELISTENER));
		// An absent attribute reads as "", so Boolean.valueOf gives false.
		param.setTimeoutInMultiple(Boolean.valueOf(attrElement
				.getAttribute("timeout-in-multiple")));
	}


	protected void doParseReferVipElement(Element vipElement,
										  AlipayTrBindingParam param) {
		if (vipElement == null) {
			return;
		}
		String vip_only = vipElement.getAttribute("only");
		// Only "true" after trimming turns the flag on, and the match is case-sensitive; anything
		// else leaves the default.
		if (!Strings.isNullOrEmpty(vip_only) &&  "true".equals(vip_only.trim())) {
			param.setVipOnly(true);
		}
		String vip_enforce = vipElement.getAttribute("enforce");
		if (!Strings.isNullOrEmpty(vip_enforce) &&  "true".equals(vip_enforce.trim())) {
			param.setVipEnforce(true);
		}
		// Unlike only and enforce, url is required once <vip> is present: an empty or missing
		// value throws.
		String vip_url = vipElement.getAttribute("url");
		if (!Strings.isNullOrEmpty(vip_url) ) {
			param.setVipUrl(vip_url);
		}else{
			throw new IllegalArgumentException("<sofa:vip> is configured, but url value is blank, The correct usage is <sofa:vip url=\"\" />,ensure url value is not blank");
		}
	}


	protected void doParseReferZpElement(Element zpElement,
										 AlipayTrBindingParam param) {
		if (zpElement == null) {
			return;
		}
		String zp_only = zpElement.getAttribute("only");
		if (!Strings.isNullOrEmpty(zp_only) &&  "true".equals(zp_only.trim())) {
			param.setZpOnly(true);
		}
	}
	protected void doParseReferReliableElement(Element reliableElement,
			AlipayTrBindingParam param) {
		if (reliableElement == null) {
			return;
		}

		Element qualityElement = DomUtils.getChildElementByTagName(
				reliableElement, "quality"); // quality
		// A missing <quality> element and a missing value both give -10, so quality is set only
		// for 0 and up.
		int quality = qualityElement != null ? parseInt(qualityElement.getAttribute("value")) : -10;
		if (quality >= 0) {
			param.setQuality(quality);
		}

		Element groupIdElement = DomUtils.getChildElementByTagName(
				reliableElement, "groupId"); // groupId
		if (groupIdElement != null) {
			param.setGroupId(groupIdElement.getAttribute("value"));
		}
		Element txCallbackElement = DomUtils.getChildElementByTagName(
				reliableElement, "syncTxHandler"); // tx callback
		if (txCallbackElement != null) {
			// Both names are stored even when empty; newSyncTxHandler decides between them.
			param.setSyncTxHandlerClass(txCallbackElement.getAttribute("class"));
			param.setSyncTxHandlerBeanRef(txCallbackElement.getAttribute("ref"));
		}
	}

	protected void doParseSerAttrElement(Element attrElement,
			AlipayTrBindingParam param) {
		if (attrElement == null) {
			return;
		}
		// reliable is set every time. Empty becomes "false", true or false in any case is
		// lowercased, and any other text throws.
		param.setReliable(parseReliable(attrElement.getAttribute("reliable")));
		// The elastic timeout is set only when above zero. A missing attribute gives -10, and "0"
		// also leaves it unset.
		long elasticTimeout = parseLong(attrElement
				.getAttribute("elastic.proxy.timeout")); // 弹性超时
		if (elasticTimeout > 0) {
			param.setElasticProxyTimeout(elasticTimeout);
		}
		param.setOnlyPublishInCloud(parsePublishInCloud(attrElement
				.getAttribute("onlyPublishInCloud")));
	}

	/**
	 * Returns -10 for null or empty input; other text must parse or NumberFormatException is
	 * thrown. parseLong below follows the same rule with -10L.
	 */
	public int parseInt(String str) {
		if (!Strings.isNullOrEmpty(str)) {
			return Integer.parseInt(str);
		}
		return -10;
	}

	public long parseLong(String str) {
		if (!Strings.isNullOrEmpty(str)) {
			return Long.parseLong(str);
		}
		return -10L;
	}

	private String parseReliable(String str) {
		if (str == null || str.length() <= 0) {
			return "false"; // default value
		}
		String ret = str.toLowerCase();
		if (ret.equals("true") || ret.equals("false")) {
			return ret;
		} else {
			throw new IllegalArgumentException("reliable的值只能设置为true或false.");
		}
	}

	/**
	 * Same check as parseReliable, but returns a boolean: "TRUE" gives true, empty gives false,
	 * and "yes" throws.
	 */
	private boolean parsePublishInCloud(String str) {
		if (str == null || str.length() <= 0) {
			return false;
		}
		String ret = str.toLowerCase();
		if (ret.equals("true") || ret.equals("false")) {
			return Boolean.parseBoolean(ret);
		} else {
			throw new IllegalArgumentException(
					"onlyPublishInCloud的值只能设置为true或false.");
		}
	}
}
