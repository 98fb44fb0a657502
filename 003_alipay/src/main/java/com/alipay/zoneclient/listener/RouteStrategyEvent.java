/*
 * Startup step that checks the zone environment for one application, then reflectively calls
 * init(appName, zonemngUrl) on a utility class loaded through that application's own class loader.
 * It reads the shared zone state from ZoneClientHolder. It exits the JVM when zone mode is on
 * without a zone name, and logs and returns when any other prerequisite is missing.
 */
package com.alipay.zoneclient.listener;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.zoneclient.api.ZoneClientHolder;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class RouteStrategyEvent {

    private static final Log LOGGER      = LogFactory.getLog(RouteStrategyEvent.class);

    private static final String ZONECLIENTUTIL_CLASS                = "com.alipay.zoneclient.util.ZoneClientUtil";

    private static final RouteStrategyEvent instance = new RouteStrategyEvent();

    private RouteStrategyEvent() {
    }

    public static RouteStrategyEvent getInstance() {
        return instance;
    }

    public void process(String appName) {
        // Zone mode without a zone name is fatal: the JVM exits, with a non-zero status.
        if (!StringUtils.hasText(ZoneClientHolder.self_zone) && ZoneClientHolder.isZoneMode()) {
            System.err.println(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZONE_ENV_EMPTY));
            //异常时关闭
            System.exit(1);
        }
        // Outside zone mode only a warning is logged and nothing is initialized.
        if (!ZoneClientHolder.isZoneMode()) {
            LOGGER.w(AlipayLogCodes.WARN_LDC_ZMODE_FALSE);
            return;
        }
        if (!StringUtils.hasText(appName)) {
            LOGGER.e(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY);
            return;
        }
        String zonemngUrl = AlipayConfigUtil.getPropertyConfig(appName, "zonemng_zone_url",null);
        if (null == zonemngUrl || "".equals(zonemngUrl)) {
            LOGGER.e(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY);
            return;
        }
        
        // The utility class is looked up by name in the application's loader rather than this
        // class's loader, and the step is skipped when the runtime returns none.
        ClassLoader applicationClassLoader = SofaRuntimeAdapter.getAppClassLoader(appName, null);
        if(null == applicationClassLoader){
            LOGGER.e(AlipayLogCodes.ERROR_LDC_APP_CLASSLOADER_EMPTY);
            return;
        }

        try {
            // forName with initialize=true runs the class's static initializers, and a new
            // instance is made through its no-arg constructor on each call. Unlike the earlier
            // checks, failures here are rethrown wrapped in a RuntimeException.
            Class<?> clazz = Class.forName(ZONECLIENTUTIL_CLASS, true, applicationClassLoader);
            Method method = ReflectionUtils.findMethod(clazz, "init", new Class[] {
                    String.class, String.class });
            ReflectionUtils.invokeMethod(method, clazz.newInstance(), new Object[] { appName,zonemngUrl });
        } catch (Exception e) {
            LOGGER.w(e, AlipayLogCodes.WARN_LDC_ZONECLIENTUTIL_INIT_FAIL);
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.WARN_LDC_ZONECLIENTUTIL_INIT_FAIL),e);
        }

        LOGGER.i(AlipayLogCodes.INFO_LDC_ROUTE_STRATEGY_STARTUP,appName);
    }

}
