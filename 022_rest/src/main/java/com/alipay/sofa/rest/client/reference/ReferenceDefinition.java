/*
 * Mutable description of one REST client reference: target interface, base path, fixed port, a
 * reference-wide invocation Parameter, per-method MethodMetadata keyed by name, plus uniqueId,
 * test URL and a local-first flag. The basePath and testURL setters pass their input through
 * formatRestURL, which adds an http scheme when none is given and rejects malformed URLs. toString
 * and hashCode cover every field, including appName from AbstractDefinition.
 */
package com.alipay.sofa.rest.client.reference;

import com.alipay.sofa.rest.api.base.AbstractDefinition;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * reference客户端引用定义
 * 
 */
public class ReferenceDefinition extends AbstractDefinition {

    private String id;

    private Class<?> itf;

    private String basePath;

    /**
     * -1 is the unset value, matching the fixedPort default of the annotation.
     */
    private int fixedPort = -1;

    private Parameter referenceParameter = new Parameter();

    /**
     * Keyed by method name, so overloaded methods share one entry.
     */
    private Map<String, MethodMetadata> methodMetadatas = Maps.newHashMap();

    /** 是否首先呼叫本地环境，也就是是否进行动态服务化*/
    private boolean localFirst = true;

    private String testURL;

    /** rest服务唯一标识，由接口+uniqueId组成*/
    private String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }

    public ReferenceDefinition setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public String getTestURL() {
        return testURL;
    }

    public void setTestURL(String testURL) {
        // Normalized the same way as basePath; may throw IllegalArgumentException.
        this.testURL = formatRestURL(testURL);
    }

    public boolean isLocalFirst() {
        return localFirst;
    }

    public void setLocalFirst(boolean localFirst) {
        this.localFirst = localFirst;
    }

    /**
     * 注册本客户端包装接口的方法参数定义
     *
     * @param mtdMD 方法参数定义
     */
    public void registerMethodMetadata(MethodMetadata mtdMD) {
        // A later entry with the same name replaces the earlier one; a null mtdMD throws
        // NullPointerException when getName is called.
        methodMetadatas.put(mtdMD.getName(), mtdMD);
    }

    /**
     * 获取指定方法名称的参数定义
     */
    public MethodMetadata getMethodMetadata(String mtdName) {
        // Returns null when no metadata was registered for the name.
        return methodMetadatas.get(mtdName);
    }

    public int getFixedPort() {
        return fixedPort;
    }

    public void setFixedPort(int fixedPort) {
        this.fixedPort = fixedPort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Parameter getReferenceParam() {
        return referenceParameter;
    }

    public void setReferenceParam(Parameter referenceParameter) {
        this.referenceParameter = referenceParameter;
    }

    public Class<?> getItf() {
        return itf;
    }

    public ReferenceDefinition setItf(Class<?> itf) {
        this.itf = itf;
        return this;
    }

    public String getBasePath() {
        return basePath;
    }

    public ReferenceDefinition setBasePath(String basePath) {
        this.basePath = formatRestURL(basePath);
        return this;
    }

    /**
     * 格式化输入牟的REST api 基础URL
     *
     * @param url 服务基础URL地址
     *
     * @return 返回格式化的服务基础URL地址
     */
    private String formatRestURL(String url) {
        // Null and empty input pass through unchanged, so clearing a path never throws.
        if (Strings.isNullOrEmpty(url)) {
            return url;
        }
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }

        try {
            // check
            new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }

        return url;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass()).add("id", id)
            .add("interfaceType", itf).add("basePath", basePath).add("fixedPort", fixedPort)
            .add("referenceParam", referenceParameter).add("methodMetadatas", methodMetadatas)
            .add("localFirst", localFirst).add("uniqueId", uniqueId).add("testURL", testURL)
            .add("appName", appName).toString();
    }

    @Override
    public int hashCode() {
        // Fields are combined with the usual 31 multiplier; a null field adds 0 and localFirst
        // adds 1 or 0.
        int result = id == null ? 0 : id.hashCode();
        result = 31 * result + (itf == null ? 0 : itf.hashCode());
        result = 31 * result + (basePath == null ? 0 : basePath.hashCode());
        result = 31 * result + fixedPort;
        result = 31 * result + (referenceParameter == null ? 0 : referenceParameter.hashCode());
        result = 31 * result + methodMetadatas.hashCode();
        result = 31 * result + (localFirst ? 1 : 0);
        result = 31 * result + (uniqueId == null ? 0 : uniqueId.hashCode());
        result = 31 * result + (testURL == null ? 0 : testURL.hashCode());
        // appName is inherited from AbstractDefinition; null or empty adds 0.
        result = 31 * result + (Strings.isNullOrEmpty(appName) ? 0 : appName.hashCode());
        return result;
    }
}
