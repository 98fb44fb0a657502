/*
 * Send hook that stamps each outgoing message with zone-routing user properties before it is sent.
 * The constructor takes the current cell from the "cell" property, builds a zone route strategy,
 * and caches the current city and the elastic flag. sendMessageBefore then adds the origin cell,
 * the default C and G zones, an R zone when the message carries a cell uid, and the C zones of
 * other cities. In mock mode only the origin cell is added.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.SendMessageContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.SendMessageHook;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class LdcSendMessageHook implements SendMessageHook {

    private static final InternalLogger log = ClientLoggerUtil.getClientLogger();

    private static final String APP_NAME = "sofamq";

    private static final long LOG_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private boolean mock = false;

    private String currentCell;

    private String currentCity;

    private ZoneRouteStrategy strategy;

    private boolean isElastic;

    /**
     * Shared by both null-zone warnings, so only one of them logs per minute. With the last log at
     * 0 and the time now at 61,000 ms, a null C zone logs and sets this to 61,000, and a null G
     * zone on the same call is skipped.
     */
    private long lastedLogTimestamp = 0;

    public LdcSendMessageHook(Properties properties) {
        currentCell = properties.getProperty("cell");
        // In mock mode strategy, currentCity and isElastic stay unset, which is why
        // sendMessageBefore returns before using strategy.
        if ("true".equals(System.getProperty("com.alipay.sofamq.ldc.mock"))) {
            mock = true;
            return;
        }

        // The zone system property is filled only when blank. System.setProperty rejects a null
        // value, so cell must be set on this path.
        if (StringUtils.isBlank(System.getProperty("com.alipay.ldc.zone"))) {
            System.setProperty("com.alipay.ldc.zone", currentCell);
        }

        DefaultRouteStrategyFactory factory = DefaultRouteStrategyFactory.getInstance();
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName(APP_NAME);
        config.setZonemngUrl("http://route-config.example");
        // setDefaultLocalZone is called only when RouteStrategyConfig has that method, which
        // isHighVersionZoneClient detects by reflection.
        if (isHighVersionZoneClient()) {
            config.setDefaultLocalZone(currentCell);
        }
        factory.creatZoneRouteStrategy(config);
        this.strategy = factory.getZoneRouteStrategy(APP_NAME);
        this.currentCity = this.strategy.queryZoneInfo(currentCell).zoneIdcGet().cityIdcInfoGet().getName();

        this.isElastic = this.strategy.queryZoneInfo(currentCell).isElastic();
    }

    @Override
    public String hookName() {
        return null;
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        Message message = context.getMessage();
        // This is put before the mock check, so every message carries the origin cell.
        message.putUserProperty("__UNIT.ORICELL", currentCell);

        if (mock) {
            return;
        }

        try {
            ZoneInfo czoneZoneInfo = strategy.getDefaultCzone();
            if (czoneZoneInfo != null) {
                message.putUserProperty("__UNIT.TARGET_C", czoneZoneInfo.getZoneName());
            } else if (System.currentTimeMillis() - lastedLogTimestamp > LOG_INTERVAL) {
                log.warn("zoneclient getDefaultCzone return null");
                lastedLogTimestamp = System.currentTimeMillis();
            }

            ZoneInfo gzoneZoneInfo = strategy.getDefaultGzone();
            if (gzoneZoneInfo != null) {
                message.putUserProperty("__UNIT.TARGET_G", gzoneZoneInfo.getZoneName());
            } else if (System.currentTimeMillis() - lastedLogTimestamp > LOG_INTERVAL) {
                log.warn("zoneclient getDefaultGzone return null");
                lastedLogTimestamp = System.currentTimeMillis();
            }

            // The R zone is computed only when the message carries a cell uid. Elastic cells go
            // through elasticRoute with eid "-1" and others through route; a null result adds
            // nothing.
            String cellUid = message.getProperty("__UNIT.CELL_UID");
            if (cellUid != null) {
                ZoneInfo zoneInfo;
                if (isElastic) {
                    RouterValue routerValue = new RouterValue();
                    routerValue.setUidValue(cellUid);
                    routerValue.setEid("-1");
                    zoneInfo = strategy.elasticRoute(routerValue);

                } else {
                    RouterValue routerValue = new RouterValue();
                    routerValue.setUidValue(cellUid);
                    zoneInfo = strategy.route(routerValue);
                }

                if (zoneInfo != null) {
                    message.putUserProperty("__UNIT.TARGET_R", zoneInfo.getZoneName());
                }
            }

            // czones of all cities other than the current one, separated by ';'
            Map<String, ZoneInfo> allCities = strategy.getAllCityCzone(false, false);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, ZoneInfo> entry : allCities.entrySet()) {
                if (!entry.getKey().equals(currentCity)) {
                    sb.append(entry.getValue().getZoneName()).append(";");
                }
            }
            // Example: cities A→z1 and B→z2 with currentCity A give "z2;", keeping the trailing
            // separator. When every entry is the current city, the property is not set.
            if (sb.length() != 0) {
                message.putUserProperty("__UNIT.TARGET_O_C", sb.toString());
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed, and the hook returns normally with whatever
            // properties were already put.
            log.error("target zone calculate unknown error", e);
        }
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {

    }

    /**
     * Any reflection failure, such as NoSuchMethodException, reads as false.
     */
    private static boolean isHighVersionZoneClient() {
        try {
            return null != RouteStrategyConfig.class.getMethod("setDefaultLocalZone", String.class);
        } catch (Exception e) {
            return false;
        }
    }
}
