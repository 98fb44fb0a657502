/*
 * Serializable bundle of call context carried with a request: caller and callee descriptions, the
 * invocation id, the service name, the read, idempotent and batch flags, free-form properties,
 * protocol, invoke type, version, IP group and web-origin details. A retry counter travels inside
 * the object; increaseIndex raises it and getIndex reads it. targetURL is transient, so a
 * deserialized copy always has it null. The deprecated coordinate methods delegate to
 * currentCoordinate, which has no default value.
 */
package com.alipay.sofa.service.hsf.service.ctx;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 统一上下文的载体
 */
public class UniformContextHeaders implements Serializable {
	/**
	 * Keep this value fixed; changing it makes previously serialized instances fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = -3468405016249095941L;

	/**
	 * 请求发起者的描述
	 */
	private boolean from_msg=false;//  调用发起者是否是MSG的角色
	private Caller caller;
	
	public boolean isFrom_msg() {
		return from_msg;
	}
	public void setFrom_msg(boolean from_msg) {
		this.from_msg = from_msg;
	}
	public Caller getCaller() {
		return caller;
	}
	public void setCaller(Caller caller) {
		this.caller = caller;
	}
	public Callee getCallee() {
		return callee;
	}
	public void setCallee(Callee callee) {
		this.callee = callee;
	}
	/**
	 * 请求提供方的描述
	 */
	private Callee callee;
	/**
	 * 一次完整调用的ID
	 */
	private String invokeId;
	/**
	 * 服务的名称
	 */
	private String serviceUniqueName;
	/**
	 * 服务的读写属性
	 */
	private boolean read;
	/**
	 * 服务的幂等属性
	 */
	private boolean idempotent;// 是否幂等

	/**
	 * 服务的批量处理属性
	 */
	private boolean batch;// 是批量
	/**
	 * 服务方自己定义的额外属性
	 */
	private Properties serviceProperies = new Properties();
	/**
	 * 服务彼此之间调用采用的网络协议
	 */
	private String protocol;
	/**
	 * 服务彼此之间调用的方式，同步还是异步
	 */
	private String invokeType;
	/**
	 * 服务的版本
	 */
	private String version;
	
	@Deprecated
	private UniformContextCoordinate currentCoordinate;// 我在我自己那一层的当前索引号(废除属性）

	/**
	 * An AtomicLong keeps concurrent increaseIndex calls from losing updates. The field is not
	 * transient, so the current count is serialized along with the headers.
	 */
	private AtomicLong counter = new AtomicLong(0);// 请求消息体里面预置一个计数器，以便客户端（服务端）计算客户端（服务端）这一次重试是“第几次”
	private String ipGroup; // 来源机器地址所属的网段
	/**
	 * Because the field is transient, it is null after deserialization and must be set again on
	 * the receiving side.
	 */
	private transient String targetURL;// 不参与序列化
	/**
	 * Starts as a non-null instance. After setWebInfo(null), getWebInfo returns null, so readers
	 * must allow for that case.
	 */
	private WebUniformContextInfo webInfo=new WebUniformContextInfo(); // 如果请求是由web发起的话,你须要设置这部分,否则可直接传递null.
	
	/**
	 * Zero-based: a fresh object returns 0 for the first attempt, and after two increaseIndex
	 * calls it returns 2, the third attempt.
	 */
	public long getIndex() { // 取得当前重试是第几次，从0开始.第0次为第一次!!
		return counter.get();
	}

	public void increaseIndex() {
		counter.incrementAndGet();
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isIdempotent() {
		return idempotent;
	}

	public void setIdempotent(boolean idempotent) {
		this.idempotent = idempotent;
	}

	public boolean isBatch() {
		return batch;
	}

	public void setBatch(boolean batch) {
		this.batch = batch;
	}

	/**
	 * Returns the live Properties object rather than a copy, so callers that change it change this
	 * header's properties.
	 */
	public Properties getServiceProperies() {
		return serviceProperies;
	}

	/**
	 * Replaces the whole Properties object, and the new value may be null.
	 */
	public void setServiceProperies(Properties serviceProperies) {
		this.serviceProperies = serviceProperies;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getInvokeType() {
		return invokeType;
	}

	public void setInvokeType(String invokeType) {
		this.invokeType = invokeType;
	}

	public String getInvokeId() {
		return invokeId;
	}

	public void setInvokeId(String invokeId) {
		this.invokeId = invokeId;
	}

	public String getServiceUniqueName() {
		return serviceUniqueName;
	}

	public void setServiceUniqueName(String serviceUniqueName) {
		this.serviceUniqueName = serviceUniqueName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIpGroup() {
		return ipGroup;
	}

	public void setIpGroup(String ipGroup) {
		this.ipGroup = ipGroup;
	}

	public String getTargetURL() {
		return targetURL;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	public WebUniformContextInfo getWebInfo() {
		return webInfo;
	}

	public void setWebInfo(WebUniformContextInfo webInfo) {
		this.webInfo = webInfo;
	}

	@Deprecated
	public UniformContextCoordinate getCurrentCoordinate() {
		return currentCoordinate;
	}

	@Deprecated
	public void setCurrentCoordinate(UniformContextCoordinate currentCoordinate) {
		this.currentCoordinate = currentCoordinate;
	}

	/**
	 * The three deprecated methods below read from or change currentCoordinate. They throw
	 * NullPointerException if setCurrentCoordinate was never called with a non-null value.
	 */
	@Deprecated
	public String getLayer_prefix() {
		return currentCoordinate.getLayer_prefix();
	}

	@Deprecated
	public int getCount() {
		return currentCoordinate.getCount();
	}

	@Deprecated
	public void increaseCount() {
		currentCoordinate.increaseCount();
	}

}
