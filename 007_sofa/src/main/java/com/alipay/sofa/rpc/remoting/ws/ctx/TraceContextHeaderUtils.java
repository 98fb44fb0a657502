/*
 * Reads and writes two SOAP header elements under a JDOM header root. The first is "trace-ctx",
 * whose attributes map one-to-one onto a string map for the tracelog context. The second is
 * "SofaCTX", whose attributes and Caller/Callee children map onto UniformContextHeaders. Each has*
 * method tests for its element, and the matching create method dereferences that element directly,
 * so callers must check first. The write methods append a new element and do nothing when given
 * null. The in handler uses the has/create pairs on receipt, and the out handler uses the write
 * methods when sending.
 */
package com.alipay.sofa.rpc.remoting.ws.ctx;

import com.alipay.sofa.service.hsf.service.ctx.Callee;
import com.alipay.sofa.service.hsf.service.ctx.Caller;
import com.alipay.sofa.service.hsf.service.ctx.CtxUtils;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * tracelog上下文使用的SOAP Header获取与设置工具
 * 
 */
public abstract class TraceContextHeaderUtils {

	/**
	 * Element name of the tracelog header; the constants below are its attribute names and also
	 * the keys of the resulting map.
	 */
	public static final String TRACE_CTX = "trace-ctx";
	public static final String TRACE_ID = "id";
	public static final String SEQUENCE = "seq";
	public static final String CALLER_APP = "app";
	public static final String CALLER_ZONE = "zone";
	public static final String CALLER_IDC = "idc";
	public static final String SYSPENATTRS = "sysPenAttrs";
	public static final String ELASTIC_KEY = "Elastic";

	/**
	 * 根据当前请求，从Elem中解析出tracelog相关的上下文信息。
	 */
	public static Map<String, String> createRpcContextHeader(Element root) {

		// All fourteen keys below are always put, so an attribute the element lacks shows up as a
		// key mapped to null (JDOM returns null for an absent attribute), not as a missing key.
		Map<String, String> header = new HashMap<String, String>(11);
		// Precondition: hasRpcContextHeader(root) is true; an absent element makes the following
		// lines throw NullPointerException.
		Element ctx = root.getChild(TRACE_CTX);
		header.put(TRACE_ID, ctx.getAttributeValue(TRACE_ID));
		header.put(SEQUENCE, ctx.getAttributeValue(SEQUENCE));
		header.put(CALLER_APP, ctx.getAttributeValue(CALLER_APP));
		header.put(CALLER_ZONE, ctx.getAttributeValue(CALLER_ZONE));
		header.put(CALLER_IDC, ctx.getAttributeValue(CALLER_IDC));

		header.put("sofaTraceId",
				ctx.getAttributeValue("sofaTraceId"));
		header.put("sofaRpcId",
				ctx.getAttributeValue("sofaRpcId"));
		header.put("sofaCallerApp",
				ctx.getAttributeValue("sofaCallerApp"));
		header.put("sofaCallerZone",
				ctx.getAttributeValue("sofaCallerZone"));
		header.put("sofaCallerIdc",
				ctx.getAttributeValue("sofaCallerIdc"));
		header.put("sofaCallerIp",
				ctx.getAttributeValue("sofaCallerIp"));
		header.put("sofaPenAttrs",
				ctx.getAttributeValue("sofaPenAttrs"));
		header.put(ELASTIC_KEY, ctx.getAttributeValue(ELASTIC_KEY));
		header.put(SYSPENATTRS, ctx.getAttributeValue(SYSPENATTRS));
		return header;
	}

	/**
	 * 检查Soap发送请求中是否包含tracelog的上下文信息
	 */
	public static boolean hasRpcContextHeader(Element root) {

		return null != root.getChild(TRACE_CTX);
	}

	/**
	 * 设置Headers相关内容到Elem中，用于SOAP的发送。
	 */
	@SuppressWarnings("unchecked")
	public static void writeRpcContextHeader(Element root, Object hd) {

		if (hd == null) {
			return;
		}

		// Unchecked cast: any other type throws ClassCastException here, after the null check and
		// before any element is added.
		Map<String, String> header = (Map<String, String>) hd;

		Element ctx = new Element(TRACE_CTX);
		// The element is attached before its attributes are set; each map entry becomes one
		// attribute, with the map key as the attribute name.
		root.addContent(ctx);

		Iterator<Map.Entry<String, String>> i = header.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			ctx.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	public static Object createUniformContextHeaders(Element root) {

		UniformContextHeaders uch = CtxUtils.createUniformContextHeaders();
		// Callers check hasUniformContextHeader first. SofaCTX is read below without a null
		// check; Caller and Callee are restored only when present.
		Element contextElement = root.getChild("SofaCTX");

		String id = contextElement
				.getAttributeValue("id");
		// A missing or empty id is replaced with a fresh id from CtxUtils.getUUID instead of being
		// left unset.
		if (Strings.isNullOrEmpty(id)) {
			uch.setInvokeId(CtxUtils.getUUID());
		} else {
			uch.setInvokeId(id);
		}

		String ip_group = contextElement
				.getAttributeValue("ipGroup");
		// This and the following optional attributes are copied only when non-empty, so otherwise
		// whatever CtxUtils.createUniformContextHeaders set is kept.
		if (!Strings.isNullOrEmpty(ip_group)) {
			uch.setIpGroup(ip_group);
		}

		String page_url = contextElement
				.getAttributeValue("pageUrl");
		if (!Strings.isNullOrEmpty(page_url)) {
			uch.getWebInfo().setPageUrl(page_url);
		}

		String uid = contextElement.getAttributeValue("uid");
		if (!Strings.isNullOrEmpty(uid)) {
			uch.getWebInfo().setUid(uid);
		}

		String jsessionId = contextElement
				.getAttributeValue("jsessionId");
		if (!Strings.isNullOrEmpty(jsessionId)) {
			uch.getWebInfo().setJsessionId(jsessionId);
		}

		String protocol = contextElement
				.getAttributeValue("protocol");
		if (!Strings.isNullOrEmpty(protocol)) {
			uch.setProtocol(protocol);
		}
		String invokeType = contextElement
				.getAttributeValue("invokeType");
		if (!Strings.isNullOrEmpty(invokeType)) {
			uch.setInvokeType(invokeType);
		}
		Element callerElement = contextElement
				.getChild("Caller");
		// Caller attributes are copied as they are, so an absent one becomes null on the Caller.
		if (callerElement != null) {
			String ip = callerElement.getAttributeValue("ip");
			String hostName = callerElement.getAttributeValue("host");
			String appName = callerElement.getAttributeValue("app");
			String requestTime = callerElement.getAttributeValue("rqt");
			Caller caller = new Caller();
			caller.setIp(ip);
			caller.setHostName(hostName);
			caller.setAppName(appName);
			caller.setRequestTime(requestTime);
			uch.setCaller(caller);
		}

		Element calleeElement = contextElement
				.getChild("Callee");
		// Callee values are copied as they are; a "-" that writeUniformContextHeader wrote for an
		// empty sid or timeout comes back as "-", not as empty.
		if (calleeElement != null) {
			String sid = calleeElement.getAttributeValue("sid");
			String timeout = calleeElement.getAttributeValue("timeout");
			Callee callee = new Callee();
			callee.setSid(sid);
			callee.setTimeout(timeout);
			uch.setCallee(callee);
		}

		return uch;
	}

	public static boolean hasUniformContextHeader(Element root) {

		// True only when the header root has a direct SofaCTX child; createUniformContextHeaders
		// requires this.
		return null != root.getChild("SofaCTX");
	}

	public static void writeUniformContextHeader(Element root, Object hd) {

		if (hd == null) {
			return;
		}

		// Unchecked cast; header.getWebInfo() is also dereferenced below without a null check.
		UniformContextHeaders header = (UniformContextHeaders) hd;

		Caller caller = header.getCaller();
		Callee callee = header.getCallee();
		String invokerId = header.getInvokeId();
		String version = header.getVersion();
		String protocol = header.getProtocol();
		String invokeType = header.getInvokeType();
		String ip_group = header.getIpGroup();
		String page_url = header.getWebInfo().getPageUrl();
		String uid = header.getWebInfo().getUid();
		String jsessionId = header.getWebInfo().getJsessionId();

		// The SofaCTX element is appended even when every value below is empty, so
		// hasUniformContextHeader on the receiving side still returns true.
		Element contextElement = new Element("SofaCTX");
		root.addContent(contextElement);

		if (!Strings.isNullOrEmpty(invokerId)) {
			contextElement.setAttribute("id",
					invokerId);
		}
		if (!Strings.isNullOrEmpty(ip_group)) {
			contextElement.setAttribute("ipGroup",
					ip_group);
		}
		if (!Strings.isNullOrEmpty(page_url)) {
			contextElement
					.setAttribute("pageUrl", page_url);
		}
		if (!Strings.isNullOrEmpty(protocol)) {
			contextElement.setAttribute("protocol",
					protocol);
		}
		if (!Strings.isNullOrEmpty(invokeType)) {
			contextElement.setAttribute("invokeType",
					invokeType);
		}
		if (!Strings.isNullOrEmpty(uid)) {
			contextElement.setAttribute("uid", uid);
		}
		if (!Strings.isNullOrEmpty(jsessionId)) {
			contextElement.setAttribute("jsessionId", jsessionId);
		}
		// The version is written as "v", an attribute that createUniformContextHeaders does not
		// read back.
		if (!Strings.isNullOrEmpty(version)) {
			contextElement.setAttribute("v", version);
		}

		if (caller != null) {
			Element callerElement = new Element("Caller");
			// Caller attributes are written only when non-null, without the placeholders used for
			// the Callee ones below.
			if (caller.getIp() != null) {
				callerElement.setAttribute("ip", caller.getIp());
			}
			if (caller.getHostName() != null) {
				callerElement.setAttribute("host", caller.getHostName());
			}
			if (caller.getAppName() != null) {
				callerElement.setAttribute("app", caller.getAppName());
			}
			if (caller.getRequestTime() != null) {
				callerElement.setAttribute("rqt", caller.getRequestTime());
			}
			contextElement.addContent(callerElement);
		}
		if (callee != null) {
			Element calleeElement = new Element("Callee");
			String sid = callee.getSid();
			// A null or empty sid or timeout is written as "-", so the Callee element always
			// carries both attributes.
			if (Strings.isNullOrEmpty(sid)) {
				sid = "-";
			}
			calleeElement.setAttribute("sid", sid);
			String timeout = callee.getTimeout();
			if (Strings.isNullOrEmpty(timeout)) {
				timeout = "-";
			}
			calleeElement.setAttribute("timeout", timeout);
			contextElement.addContent(calleeElement);
		}

	}
}
