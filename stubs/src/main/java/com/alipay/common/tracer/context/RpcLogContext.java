/* Stand-in for the RPC tracer: per-thread trace contexts (trace id, rpc id, call data) and the digest it logs. */
package com.alipay.common.tracer.context;

public class RpcLogContext extends AbstractLogContext {

    private String callerApp;
    private String targetApp;
    private String callerIp;
    private String callerUrl;
    private String callerIdc;
    private String callerZone;
    private String currentApp;
    private String targetZone;
    private String targetIdc;
    private String targetCity;
    private String beElastic;
    private String beElasticServiceName;
    private String eid;
    private String uid;
    private String elastic;
    private String invokeType;
    private String protocol;
    private String zproxyEid;
    private String zproxyTargetZone;
    private String zproxyTimeout;
    private String zproxyUid;
    private String zproxyVip;
    private String serviceName;
    private String methodName;
    private String resultCode;
    private int clientSerializeSpan;
    private int serverSerializeSpan;
    private int requestSize;
    private Long processWaitTime;

    public String getCallerApp() {
        return callerApp;
    }

    public void setCallerApp(String callerApp) {
        this.callerApp = callerApp;
    }

    public String getCallerIp() {
        return callerIp;
    }

    public void setCallerIp(String callerIp) {
        this.callerIp = callerIp;
    }

    public String getCallerUrl() {
        return callerUrl;
    }

    public void setCallerUrl(String callerUrl) {
        this.callerUrl = callerUrl;
    }

    public String getCallerIdc() {
        return callerIdc;
    }

    public void setCallerIdc(String callerIdc) {
        this.callerIdc = callerIdc;
    }

    public String getCallerZone() {
        return callerZone;
    }

    public void setCallerZone(String callerZone) {
        this.callerZone = callerZone;
    }

    public String getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

    public String getTargetIdc() {
        return targetIdc;
    }

    public void setTargetIdc(String targetIdc) {
        this.targetIdc = targetIdc;
    }

    public String getTargetCity() {
        return targetCity;
    }

    public void setTargetCity(String targetCity) {
        this.targetCity = targetCity;
    }

    public String getBeElastic() {
        return beElastic;
    }

    public void setBeElastic(String beElastic) {
        this.beElastic = beElastic;
    }

    public String getBeElasticServiceName() {
        return beElasticServiceName;
    }

    public void setBeElasticServiceName(String beElasticServiceName) {
        this.beElasticServiceName = beElasticServiceName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getElastic() {
        return elastic;
    }

    public void setElastic(String elastic) {
        this.elastic = elastic;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getZproxyEid() {
        return zproxyEid;
    }

    public void setZproxyEid(String zproxyEid) {
        this.zproxyEid = zproxyEid;
    }

    public String getZproxyTargetZone() {
        return zproxyTargetZone;
    }

    public void setZproxyTargetZone(String zproxyTargetZone) {
        this.zproxyTargetZone = zproxyTargetZone;
    }

    public String getZproxyTimeout() {
        return zproxyTimeout;
    }

    public void setZproxyTimeout(String zproxyTimeout) {
        this.zproxyTimeout = zproxyTimeout;
    }

    public String getZproxyUid() {
        return zproxyUid;
    }

    public void setZproxyUid(String zproxyUid) {
        this.zproxyUid = zproxyUid;
    }

    public String getZproxyVip() {
        return zproxyVip;
    }

    public void setZproxyVip(String zproxyVip) {
        this.zproxyVip = zproxyVip;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public int getClientSerializeSpan() {
        return clientSerializeSpan;
    }

    public void setClientSerializeSpan(int clientSerializeSpan) {
        this.clientSerializeSpan = clientSerializeSpan;
    }

    public int getServerSerializeSpan() {
        return serverSerializeSpan;
    }

    public void setServerSerializeSpan(int serverSerializeSpan) {
        this.serverSerializeSpan = serverSerializeSpan;
    }

    public int getRequestSize() {
        return requestSize;
    }

    public void setRequestSize(int requestSize) {
        this.requestSize = requestSize;
    }

    public Long getProcessWaitTime() {
        return processWaitTime;
    }

    public void setProcessWaitTime(Long processWaitTime) {
        this.processWaitTime = processWaitTime;
    }
    public String getTargetApp() {
        return targetApp;
    }

    public void setTargetApp(String targetApp) {
        this.targetApp = targetApp;
    }
}
