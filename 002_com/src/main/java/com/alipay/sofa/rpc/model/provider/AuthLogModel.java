/*
 * Mutable record of one authentication check: its type and mode, the called interface and method,
 * service info, two result strings, and consumer and provider apps and IPs. It also holds three
 * untyped values for reference rules, the token and a verified RPC consumer app. Each setter
 * stores its argument without checks and returns this, so a record can be filled in one chained
 * expression.
 */
package com.alipay.sofa.rpc.model.provider;

public class AuthLogModel {

    private String type;
    private String mode;
    private String interfaceName;
    private String methodName;
    private String serviceInfo;
    private String logicResult;
    private String result;
    private String consumerApp;
    /**
     * Kept separate from consumerApp; nothing in this class compares the two or requires them to
     * match.
     */
    private String verifiedConsumerApp;
    private String consumerIp;
    private String providerApp;
    private String providerIp;
    /**
     * These three Object fields accept any value, including null, and the getters return exactly
     * what was stored, with no conversion or copy.
     */
    private Object refRules;
    private Object token;
    /**
     * Distinct from the String field verifiedConsumerApp; setting one leaves the other unchanged.
     */
    private Object verifiedRpcConsumerApp;

    public String getType() {
        return type;
    }

    /**
     * Like every setter here, it accepts null and returns this for chaining; fields that are never
     * set read back as null.
     */
    public AuthLogModel setType(String type) {
        this.type = type;
        return this;
    }

    public String getMode() {
        return mode;
    }

    public AuthLogModel setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public AuthLogModel setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
        return this;
    }

    public String getMethodName() {
        return methodName;
    }

    public AuthLogModel setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public AuthLogModel setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
        return this;
    }

    public String getLogicResult() {
        return logicResult;
    }

    public AuthLogModel setLogicResult(String logicResult) {
        this.logicResult = logicResult;
        return this;
    }

    public String getResult() {
        return result;
    }

    public AuthLogModel setResult(String result) {
        this.result = result;
        return this;
    }

    public String getConsumerApp() {
        return consumerApp;
    }

    public AuthLogModel setConsumerApp(String consumerApp) {
        this.consumerApp = consumerApp;
        return this;
    }

    public String getVerifiedConsumerApp() {
        return verifiedConsumerApp;
    }

    public AuthLogModel setVerifiedConsumerApp(String verifiedConsumerApp) {
        this.verifiedConsumerApp = verifiedConsumerApp;
        return this;
    }

    public String getConsumerIp() {
        return consumerIp;
    }

    public AuthLogModel setConsumerIp(String consumerIp) {
        this.consumerIp = consumerIp;
        return this;
    }

    public String getProviderApp() {
        return providerApp;
    }

    public AuthLogModel setProviderApp(String providerApp) {
        this.providerApp = providerApp;
        return this;
    }

    public String getProviderIp() {
        return providerIp;
    }

    public AuthLogModel setProviderIp(String providerIp) {
        this.providerIp = providerIp;
        return this;
    }

    public Object getRefRules() {
        return refRules;
    }

    public AuthLogModel setRefRules(Object refRules) {
        this.refRules = refRules;
        return this;
    }

    public Object getToken() {
        return token;
    }

    public AuthLogModel setToken(Object token) {
        this.token = token;
        return this;
    }

    public Object getVerifiedRpcConsumerApp() {
        return verifiedRpcConsumerApp;
    }

    public AuthLogModel setVerifiedRpcConsumerApp(Object verifiedRpcConsumerApp) {
        this.verifiedRpcConsumerApp = verifiedRpcConsumerApp;
        return this;
    }
}
