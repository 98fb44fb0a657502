/*
 * Mutable holder for one invocation's details: status, target url, app, interface names, method,
 * protocol, invoke type and duration. ContextLifeManager.setTransientInvokeInfo attaches it to the
 * current context's callee. The JSON form there excludes properties named invokeInfo, and this
 * class does not implement Serializable.
 */
package com.alipay.sofa.service.hsf.service.ctx;

public class TransientInvokeInfo {
	private String status;
	private String targeturl;
	private String appName;
	private String interfazeShortName;
	private String interfazeFullName;
	private String methodName;
	private String protocol;
	private String invokeType;
	/**
	 * A primitive, so it reads 0 until set.
	 */
	private long durationMs;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTargeturl() {
		return targeturl;
	}

	public void setTargeturl(String targeturl) {
		this.targeturl = targeturl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getInterfazeShortName() {
		return interfazeShortName;
	}

	public void setInterfazeShortName(String interfazeShortName) {
		this.interfazeShortName = interfazeShortName;
	}

	public String getInterfazeFullName() {
		return interfazeFullName;
	}

	public void setInterfazeFullName(String interfazeFullName) {
		this.interfazeFullName = interfazeFullName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getInvokeType() {
		return invokeType;
	}

	public void setInvokeType(String invokeType) {
		this.invokeType = invokeType;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
