package com.alipay.sofa.service.api.context;

/**
 * 当前容器中现有的链路信息
 */
public class ContextQueryInfo {
    /**
     * Every field starts as "-", so getters return "-" rather than null until a setter runs; the
     * setters store whatever they are given, including null, so after a null is set the
     * placeholder is gone.
     */
    private static final String EMPTY         = "-";

    private String              invokeId            = EMPTY;
    private String              serviceUniqueName   = EMPTY;
    private String              version             = EMPTY;
    private String              callerIp            = EMPTY;
    private String              callerHostName      = EMPTY;
    private String              callerAppName       = EMPTY;
    /**
     * The request time is kept as text, so it shares the "-" placeholder instead of a numeric
     * zero.
     */
    private String              callerRequestTime   = EMPTY;

    /**
     * Getter method for property <tt>invokeId</tt>.
     *
     * @return property value of invokeId
     */
    public String getInvokeId() {
        return invokeId;
    }

    /**
     * Setter method for property <tt>invokeId</tt>.
     *
     * @param invokeId value to be assigned to property invokeId
     */
    public void setInvokeId(String invokeId) {
        // None of the setters validate or trim their input.
        this.invokeId = invokeId;
    }

    /**
     * Getter method for property <tt>serviceUniqueName</tt>.
     *
     * @return property value of serviceUniqueName
     */
    public String getServiceUniqueName() {
        return serviceUniqueName;
    }

    /**
     * Setter method for property <tt>serviceUniqueName</tt>.
     *
     * @param serviceUniqueName value to be assigned to property serviceUniqueName
     */
    public void setServiceUniqueName(String serviceUniqueName) {
        this.serviceUniqueName = serviceUniqueName;
    }

    /**
     * Getter method for property <tt>version</tt>.
     *
     * @return property value of version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Setter method for property <tt>version</tt>.
     *
     * @param version value to be assigned to property version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Getter method for property <tt>callerIp</tt>.
     *
     * @return property value of callerIp
     */
    public String getCallerIp() {
        return callerIp;
    }

    /**
     * Setter method for property <tt>callerIp</tt>.
     *
     * @param callerIp value to be assigned to property callerIp
     */
    public void setCallerIp(String callerIp) {
        this.callerIp = callerIp;
    }

    /**
     * Getter method for property <tt>callerHostName</tt>.
     *
     * @return property value of callerHostName
     */
    public String getCallerHostName() {
        return callerHostName;
    }

    /**
     * Setter method for property <tt>callerHostName</tt>.
     *
     * @param callerHostName value to be assigned to property callerHostName
     */
    public void setCallerHostName(String callerHostName) {
        this.callerHostName = callerHostName;
    }

    /**
     * Getter method for property <tt>callerAppName</tt>.
     *
     * @return property value of callerAppName
     */
    public String getCallerAppName() {
        return callerAppName;
    }

    /**
     * Setter method for property <tt>callerAppName</tt>.
     *
     * @param callerAppName value to be assigned to property callerAppName
     */
    public void setCallerAppName(String callerAppName) {
        this.callerAppName = callerAppName;
    }

    /**
     * Getter method for property <tt>callerRequestTime</tt>.
     *
     * @return property value of callerRequestTime
     */
    public String getCallerRequestTime() {
        return callerRequestTime;
    }

    /**
     * Setter method for property <tt>callerRequestTime</tt>.
     *
     * @param callerRequestTime value to be assigned to property callerRequestTime
     */
    public void setCallerRequestTime(String callerRequestTime) {
        this.callerRequestTime = callerRequestTime;
    }
}
