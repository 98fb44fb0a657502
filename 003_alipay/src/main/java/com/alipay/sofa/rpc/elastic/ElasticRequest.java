/*
 * Carries a forwarded RPC call as a serializable value: target service unique name, method name,
 * argument type signatures, arguments and a request type. The static helpers find such a request
 * among an HSFRequest's arguments. assamblyElasticRequest then rewrites the HSFRequest in place so
 * it names the wrapped method and service instead of the wrapper. getBeElasticServiceName builds a
 * key from service and method.
 */
package com.alipay.sofa.rpc.elastic;

import com.taobao.hsf.domain.HSFRequest;

import org.springframework.util.StringUtils;

import java.io.Serializable;

/**
 * 单元化统一请求对象
 *
 */
public class ElasticRequest implements Serializable {

    private String methodName;
    private String[] methodArgSigs;
    private Object[] methodArgs;
    private String targetServiceUniqueName;
    private String requestType;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public void setMethodArgSigs(String[] methodArgSigs) {
        this.methodArgSigs = methodArgSigs;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    /**
     * Scans every argument, and for each ElasticRequest found it overwrites the HSFRequest's
     * signatures, arguments, method and target service, so with several the last one wins. The
     * loop keeps walking the original argument array even after setMethodArgs replaces it. Returns
     * the same instance, or null for null input.
     */
    public static HSFRequest assamblyElasticRequest(HSFRequest hsfRequest) {
        if (hsfRequest != null) {
            Object[] methodArg = hsfRequest.getMethodArgs();
            for (Object object : methodArg) {
                if (object instanceof ElasticRequest) {
                    ElasticRequest rquest = (ElasticRequest) object;
                    hsfRequest.setMethodArgSigs(rquest.getMethodArgSigs());
                    hsfRequest.setMethodArgs(rquest.getMethodArgs());
                    hsfRequest.setMethodName(rquest.getMethodName());
                    hsfRequest.setTargetServiceUniqueName(rquest.getTargetServiceUniqueName());
                }
            }
        }
        return hsfRequest;
    }

    public static ElasticRequest getElasticRequest(HSFRequest hsfRequest) {
        if (hsfRequest != null) {
            Object[] methodArg = hsfRequest.getMethodArgs();
            return getElasticRequest(methodArg);
        }
        return null;
    }

    /**
     * Returns the first ElasticRequest in the array, or null when the array is null, empty or
     * holds none.
     */
    public static ElasticRequest getElasticRequest(Object[] args) {
        if (args != null && args.length > 0) {
            for (Object object : args) {
                if (object instanceof ElasticRequest) {
                    return (ElasticRequest) object;
                }
            }
        }
        return null;
    }

    /**
     * Joins service and method with "---", e.g. service "a.B:1.0" and method "call" give
     * "a.B:1.0---call". If either is null or blank, the result is the empty string.
     */
    public String getBeElasticServiceName() {
        String ret = "";
        StringBuilder sb = new StringBuilder();
        if (StringUtils.hasText(getTargetServiceUniqueName()) && StringUtils.hasText(getMethodName())) {
            ret = sb.append(getTargetServiceUniqueName()).append("---").append(getMethodName()).toString();
        }
        return ret;
    }

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

}
