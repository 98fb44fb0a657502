/*
 * Connects DRM-pushed settings to the multi-deploy thread pools and to the timeout mode. init
 * registers this object with DRMClient under the cloud application name. The two setters parse
 * pushed strings and update either MultipleThreadPoolManager's switch map or MultiDeployUtil's
 * timeout flag. The getters don't read the annotated fields; they rebuild current values from that
 * shared state, and each setter logs those values as the old and new settings.
 */
package com.alipay.sofa.rpc.multideploy.process.thread;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

@DResource(id = "com.alipay.sofa.service.hsf.process.MultipleThreadPoolDrm")
public class MultipleThreadPoolDrm {
    private static final Log LOGGER = LogFactory.getLog(MultipleThreadPoolDrm.class);

    /**
     * 多环境各app独立线程池开启关闭<br />
     * 例如: appA:open;appB:open;appC:open;global:close
     */
    @DAttribute
    private String                  multipleTimeoutSwitch;

    /**
     * 多环境下是否使用全链路超时时间
     */
    @DAttribute
    private String                  timeoutInMultiple;

    public void setMultipleTimeoutSwitch(String multipleTimeoutSwitch) {
        LOGGER.i(null, AlipayLogCodes.INFO_RECEIVE_DRM_MULTIPLE_TIMEOUT_SWITCH, multipleTimeoutSwitch, getMultipleTimeoutSwitch());
        // A null or empty value leaves the current switch map untouched.
        if (!StringUtils.hasLength(multipleTimeoutSwitch)) {
            return;
        }
        // Example: "appA:open;appB:CLOSE " yields {appA=true, appB=false}, which
        // getMultipleTimeoutSwitch renders as "appA:open;appB:close;".
        String[] appSwitchList =multipleTimeoutSwitch.split(";");
        LinkedHashMap<String, Boolean> stringAtomicBooleanMap = new LinkedHashMap<>();
        for (String appSwitch: appSwitchList){
            // appA:open
            String[] strs = appSwitch.split(":");
            // Entries without exactly one colon are skipped silently: "a:b:c" splits into three
            // parts, and "appA:" into one because split drops trailing empty strings.
            if (strs.length != 2) continue;
            String appName = strs[0].trim();
            String swt = strs[1].toLowerCase().trim();
            // An entry such as ":open" has an empty name and rejects the whole value; returning
            // here keeps the previous map, because nothing is applied until the loop ends.
            if (!StringUtils.hasLength(appName)) {
                LOGGER.e(appName, AlipayLogCodes.ERROR_INVALID_THREADPOOL_SWITCH, "invalid drm value: "
                        + multipleTimeoutSwitch + ", won't modify threadpool switch.");
                return;
            }
            if ("open".equals(swt)) {
                // A repeated app name overwrites the earlier value but keeps its first position in
                // the LinkedHashMap.
                stringAtomicBooleanMap.put(appName, true);
                LOGGER.i(appName, AlipayLogCodes.INFO_OPEN_MULTIPLE_THREADPOOL, appName);
            } else if ("close".equals(swt)) {
                stringAtomicBooleanMap.put(appName, false);
                LOGGER.i(appName, AlipayLogCodes.INFO_CLOSE_MULTIPLE_THREADPOOL, appName);
            } else {
                LOGGER.e(appName, AlipayLogCodes.ERROR_INVALID_THREADPOOL_SWITCH, "invalid drm value: "
                        + multipleTimeoutSwitch + ", won't modify threadpool switch.");
                return;
            }
        }
        // 设置进线程池控制的map
        MultipleThreadPoolManager.setExecutorSwitchMap(stringAtomicBooleanMap);

        LOGGER.i(null, AlipayLogCodes.INFO_MULTIPLE_TIMEOUT_SWITCH_VALUE, getMultipleTimeoutSwitch());
    }

    public void init() {
        LOGGER.i(null, AlipayLogCodes.INFO_START_MULTIPLE_THREADPOOL_DRM);
        //注册一次
        DRMClient.getInstance().register(this, MultiDeployUtil.getCloudApplicationName());
        LOGGER.i(null, AlipayLogCodes.INFO_FINISH_START_MULTIPLE_THREADPOOL_DRM);
    }

    public String getMultipleTimeoutSwitch() {
        LinkedHashMap<String, Boolean> executorSwitchMap = MultipleThreadPoolManager.getExecutorSwitchMap();
        if (executorSwitchMap != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Boolean> entry : executorSwitchMap.entrySet()) {
                sb.append(entry.getKey()).append(":");
                if (entry.getValue()) {
                    sb.append("open");
                } else {
                    sb.append("close");
                }
                sb.append(";");
            }

            return sb.toString();
        }
        return null;
    }

    public String getTimeoutInMultiple() {
        return Boolean.toString(MultiDeployUtil.isTimeoutInMultiple());
    }

    public void setTimeoutInMultiple(String timeoutInMultiple) {
        LOGGER.i(null, AlipayLogCodes.INFO_RECEIVE_DRM_TIMEOUT_IN_MULTIPLE, timeoutInMultiple,
                getTimeoutInMultiple());
        // Accepts "true" or "false" in any letter case; anything else, null included, only logs an
        // error and keeps the current flag.
        if (Boolean.TRUE.toString().equalsIgnoreCase(timeoutInMultiple)) {
            MultiDeployUtil.setTimeoutInMultiple(true);
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(timeoutInMultiple)) {
            MultiDeployUtil.setTimeoutInMultiple(false);
        } else {
            LOGGER.e(null, AlipayLogCodes.ERROR_DRM_INVALID_TIMEOUT_IN_MULTIPLE, timeoutInMultiple);
        }
        LOGGER.i(null, AlipayLogCodes.INFO_TIMEOUT_IN_MULTIPLE_VALUE, getTimeoutInMultiple());
    }
}
