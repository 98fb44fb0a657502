/*
 * Reads this JVM's zone and the zone-mode switch once, from system properties, when the class
 * loads, and answers zone, IDC and user-routing queries for a given application name. Each lookup
 * method first gets a ZoneRouteStrategy from the shared factory, configured with the app name and
 * the zone-manager URL from RouteUtil, then delegates the query to it. Lookups work only while
 * zone mode is on. Every failed precondition is logged against the app name and thrown as a
 * RuntimeException with the matching log code's message.
 */
package com.alipay.zoneclient.api;

import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.sofa.rpc.common.RouteUtil;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;

/**
 * 单元化Zone客户端对外API集合.
 */

public final class EnterpriseZoneClientHolder {

	private static final Logger LOGGER           = LoggerFactory
	                                                 .getLogger(EnterpriseZoneClientHolder.class);

	/**
	 * self zone
	 */
	public static String        self_zone        = null;

	/**
	 * 单元化模式开关
	 */
	private static boolean      zoneMode         = false;

	/**
	 * route-strategy 工厂
	 */
	private static DefaultRouteStrategyFactory factory = DefaultRouteStrategyFactory.getInstance();
	
	static {
		// When this property is unset or blank, self_zone stays null or blank and inBlackZone
		// stays true, so zone mode can then only be turned on through zmode.
		self_zone = System.getProperty("com.alipay.ldc.zone");
		boolean inBlackZone = true;
		if (StringUtils.isNotBlank(self_zone)) {
			self_zone = self_zone.toUpperCase();
			String rlistraw = System.getProperty("rzone.list");
			// A blank or missing rzone.list falls back to the built-in prefix list.
			if (!StringUtils.isNotBlank(rlistraw)) {
				// 默认的单元化机器划分: r/dr/g/c/i
				rlistraw = "r,dr,g,c,i";
			}
			// Entries may be separated by ASCII or full-width commas; blank entries are skipped.
			String[] rlist = rlistraw.split("\\,|\\，");
			for (int i = 0; i < rlist.length; i++) {
				String rz = rlist[i];
				if (StringUtils.isNotBlank(rz)) {
					rz = rz.trim().toUpperCase();
					// This is a prefix match after upper-casing, e.g. self zone "RZ01" with entry
					// "r" gives "RZ01".startsWith("R"), so the zone counts as a unit zone and the
					// loop stops.
					if (self_zone.startsWith(rz)) {
						inBlackZone = false;
						break;
					}
				}
			}
		}

		// A non-blank zmode overrides the zone check: only "true" (trimmed, any case) turns the
		// mode on, and any other value leaves it off even for a matching zone.
		String zone_mode = System.getProperty("zmode");
		if (StringUtils.isNotBlank(zone_mode)) {
			if (zone_mode.trim().equalsIgnoreCase("true")) {
				zoneMode = true;
			}
		} else {
			if (!inBlackZone) {
				zoneMode = true;
			}
		}
	}

	/**
	 * 根据不同的appName获取对应的路由策略类
	 *
	 * @param appName
	 * @return
	 */
	private static ZoneRouteStrategy getZoneRouteStrategyByAppname(String appName) {

		// Checks run in this order: zone mode, then app name, then zone-manager URL, so a disabled
		// mode is reported before an empty app name.
		if (!zoneMode) {
			LOGGER.errorWithApp(appName,
				AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMODE_FALSE));
			throw new RuntimeException(
				AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMODE_FALSE));
		}
		if (!StringUtils.isNotBlank(appName)) {
			LOGGER.errorWithApp(appName,
				AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY));
			throw new RuntimeException(
				AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY));
		}

		// A strategy is requested from the factory on every call, built from the app name and this
		// URL.
		String zonemngUrl = RouteUtil.getConfigZmgUrl();
		if (zonemngUrl != null && !"".equals(zonemngUrl)) {
			final RouteStrategyConfig routeStrategyConfig = new RouteStrategyConfig();
			routeStrategyConfig.setAppName(appName);
			routeStrategyConfig.setZonemngUrl(zonemngUrl);
			final ZoneRouteStrategy routeStrategy = factory
				.creatZoneRouteStrategy(routeStrategyConfig);
			if (null == routeStrategy) {
				LOGGER.errorWithApp(appName,
					AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ROUTE_STRATEGY_EMPTY));
				throw new RuntimeException(
					AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ROUTE_STRATEGY_EMPTY));
			} else {
				return routeStrategy;
			}
		} else {
			LOGGER.errorWithApp(appName,
				AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY));
			throw new RuntimeException(
				AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY));
		}
	}

	/**
	 * 根据用户ID 获取Zone信息
	 *
	 * @param uid     用户ID
	 * @param appName 应用
	 * @return ZoneInfo
	 */
	public static ZoneInfo getZoneInfByUid(String uid, String appName) {
		RouterValue routerValue = new RouterValue();
		// Lookups by user ID always set the gray-zone flag before routing.
		routerValue.setRpcGrayZoneFlag(true);
		routerValue.setUidValue(uid);
		return getZoneRouteStrategyByAppname(appName).route(routerValue);
	}

	/**
	 * 根据 zone 获取zoneType.
	 */
	public static String getZoneType(String appName, String zoneName) {
		ZoneRouteStrategy zoneRouteStrategy = getZoneRouteStrategyByAppname(appName);
		ZoneInfo zoneInfo = zoneRouteStrategy.queryZoneInfo(zoneName);
		// An unknown zone gives a null type rather than an exception.
		return null == zoneInfo ? null : zoneInfo.getZoneType();
	}

	/**
	 * 获取应用的 Zone 信息.
	 *
	 * @param appName
	 * @return
	 */
	public static ZoneInfo queryZoneInfo(String appName) {
		ZoneRouteStrategy zoneRouteStrategy = getZoneRouteStrategyByAppname(appName);
		// Queries the zone read at startup, which may be null if the property was not set.
		return zoneRouteStrategy.queryZoneInfo(self_zone);
	}

	/**
	 * 获取应用的 Zone 信息.
	 */
	public static ZoneInfo queryZoneInfo(String appName, String targetZone) {
		ZoneRouteStrategy zoneRouteStrategy = getZoneRouteStrategyByAppname(appName);
		return zoneRouteStrategy.queryZoneInfo(targetZone);
	}

	/**
	 * 获取应用的机房信息
	 */
	public static IdcInfo queryIdcInfo(String appName, String zoneName) {
		ZoneRouteStrategy zoneRouteStrategy = getZoneRouteStrategyByAppname(appName);
		return zoneRouteStrategy.getIdcInfo(zoneName);
	}

	public static boolean isZoneMode() {
		return zoneMode;
	}

	public static String getSelfZone() {
		return self_zone;
	}

	/**
	 * Replaces the startup decision for all later calls, including the zone-mode check in every
	 * lookup method.
	 */
	public static void setZoneMode(boolean zoneMode) {
		EnterpriseZoneClientHolder.zoneMode = zoneMode;
	}

}
