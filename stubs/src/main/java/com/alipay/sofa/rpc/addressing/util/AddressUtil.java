/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.util;

import com.alipay.antvip.client.AntVipClient4CE;
import com.alipay.antvip.client.VipResolvedResult;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;

import java.util.ArrayList;
import java.util.List;

/** Address parsing, VIP resolution and the trace of the handlers a call went through. */
public class AddressUtil {

    private static final ThreadLocal<List<String>> HANDLER_TRACE = new ThreadLocal<List<String>>();

    public static VipResolvedResult antvipProcess(String domainName) {
        return AntVipClient4CE.getInstance().resolve(domainName);
    }

    /** "h:1?app_name=a" gives url "h:1" and params "app_name=a"; a "tr://" prefix is dropped. */
    public static AddressInfo parseUrl2AddressInfo(String url) {
        AddressInfo info = new AddressInfo();
        String rest = url.trim();
        info.setProtocolUrl(rest);
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        int query = rest.indexOf('?');
        if (query >= 0) {
            info.setParams(rest.substring(query + 1));
            rest = rest.substring(0, query);
        }
        info.setUrl(rest);
        int colon = rest.indexOf(':');
        info.setPortAndContextUrl(colon >= 0 ? rest.substring(colon + 1) : "");
        return info;
    }

    public static List<AddressInfo> parseUrlList2AddressInfos(List<String> urls) {
        List<AddressInfo> infos = new ArrayList<AddressInfo>();
        for (String url : urls) {
            if (url != null && !url.trim().isEmpty()) {
                infos.add(parseUrl2AddressInfo(url));
            }
        }
        return infos;
    }

    /** The app_name parameter of the first address that has one. */
    public static String getAppNameFromAddressInfos(List<AddressInfo> infos) {
        for (AddressInfo info : infos) {
            if (info.getParams() != null) {
                for (String pair : info.getParams().split("&")) {
                    if (pair.startsWith("app_name=")) {
                        return pair.substring("app_name=".length());
                    }
                }
            }
        }
        return null;
    }

    public static void rpcHandlerTraceLog(String handler) {
        List<String> trace = HANDLER_TRACE.get();
        if (trace == null) {
            trace = new ArrayList<String>();
            HANDLER_TRACE.set(trace);
        }
        trace.add(handler);
    }

    public static void replaceRpcHandlerTraceLog(String oldHandler, String newHandler) {
        List<String> trace = HANDLER_TRACE.get();
        if (trace != null) {
            int index = trace.lastIndexOf(oldHandler);
            if (index >= 0) {
                trace.set(index, newHandler);
            }
        }
    }

    /** The handlers this thread's calls went through, in order. */
    public static List<String> getRpcHandlerTrace() {
        List<String> trace = HANDLER_TRACE.get();
        return trace == null ? new ArrayList<String>() : trace;
    }
}
