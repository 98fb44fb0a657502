package com.alipay.sofa.rpc.remoting.ws.impl;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.remoting.ws.proxy.ProxyXFireCombineServlet;
import com.alipay.sofa.rpc.remoting.ws.proxy.ProxyXFireServlet;
import com.alipay.sofa.rpc.remoting.ws.service.HttpServletHolderService;
import com.alipay.sofa.rpc.remoting.ws.service.XFireInitService;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.springframework.util.Assert;

public class XFireServletHolderService implements HttpServletHolderService {

    /** 日志*/
    private static final Log LOGGER = LogFactory.getLog(XFireServletHolderService.class);

    //ws注展服务组件引用
    @Inject
    private XFireInitService xfireInitService = null;

    private static final String APP_NAME = "appName";

    private static final String CORE_PROXY_URL = "core_proxy_url";

    private static final String PROXY_TIMEOUT_WS = "core_proxy_url_timeout_ws";

    /**
     * Defaults to 30000; as an instance field, a value parsed in one start call carries over to
     * later calls on the same object.
     */
    private long proxyTimeout = 30 * 1000;

    @Override
    public void start(Context context) {
        Assert.notNull(xfireInitService.getXFire(),
            "Http Transport启动时，XFire 运行实例不能为空！");
        context.setEventListeners(null);
        // The appName attribute must be set on the context, since calling toString on a missing
        // attribute throws NullPointerException.
        String appName = context.getAttribute(APP_NAME).toString();
        String proxyUrl = "";
        if (!Strings.isNullOrEmpty(appName)) {
            proxyUrl = SofaRuntimeAdapter.getAppProperty(appName, CORE_PROXY_URL, "");
        }

        if (!Strings.isNullOrEmpty(proxyUrl)) {

            try {
                String proxy_timeout_ws = SofaRuntimeAdapter.getAppProperty(appName,
                    PROXY_TIMEOUT_WS, "");
                // A non-numeric value makes Long.valueOf throw NumberFormatException, which is
                // logged with the current timeout and leaves that timeout unchanged.
                if (!Strings.isNullOrEmpty(proxy_timeout_ws)) {
                    proxyTimeout = Long.valueOf(proxy_timeout_ws);
                }
            } catch (Exception e) {
                LOGGER.e(e, "02309", "ws", proxyTimeout);
            }
            proxyServierConfig(context, appName, proxyUrl, proxyTimeout);
        } else {
            ServletHolder servlet = new ServletHolder(new ProxyXFireServlet());
            context.addServlet(servlet, "/*");
        }
        //存发xfire运行时实例到jetty上下文中
        context.setAttribute("xfire.instance", xfireInitService.getXFire());
        LOGGER.i(AlipayLogCodes.INFO_WS_SERVLET_REG);
    }

    /**
     * 服务代理的配置入口
     * 
     * @param context
     * @param appName
     * @param proxyUrl
     */
    protected void proxyServierConfig(Context context, String appName, String proxyUrl,
                                      long timeout) {
        ProxyXFireCombineServlet proxyServlet = new ProxyXFireCombineServlet(appName, timeout);
        context.addServlet(new ServletHolder(proxyServlet), "/*");
    }
}
