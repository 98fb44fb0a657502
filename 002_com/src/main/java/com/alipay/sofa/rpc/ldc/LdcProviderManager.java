/*
 * Decides, in zone mode, whether a provider should publish to the registry and which route id a
 * consumer call carries. It keeps two static sets of pluggable rules, each held in descending
 * order() so that higher-order rules are asked first, and the first rule to give a usable answer
 * decides. Registration and removal build a new ordered copy and swap the reference, so a loop
 * already running keeps the set it started with. The shared instance registers the DRM-backed
 * rules, and in strict mode also the default ones.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcPublishJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcPublishProvider;
import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcRouteProvider;
import com.alipay.sofa.rpc.common.RpcConfigs;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LdcProviderManager {
    /**
     * Strict mode is on only for the exact string "true"; any other value, such as "TRUE", leaves
     * it off.
     */
    protected static String strictLdcMode = RpcConfigs.getOrDefaultValue(
        "com.alipay.ldc.strictmode", "false");

    public LdcProviderManager() {
        // Each construction adds new rule instances to the static sets, which are shared by all
        // instances.
        if (strictLdcMode.equals("true")) {
            registeLdcPublishProvider(new DefaultLdcPublishProvider());
            registeLdcRouteProvider(new DefaultLdcRouteProvider());
        }
        registeLdcPublishProvider(new DrmLdcPublishProvider());
        registeLdcRouteProvider(new DrmLdcRouteProvider());
    }

    private static Set<LdcPublishProvider> ldcPublishProviders = new HashSet<LdcPublishProvider>();
    private static Set<LdcRouteProvider>   ldcRouteProviders   = new HashSet<LdcRouteProvider>();

    public boolean registeLdcRouteProvider(LdcRouteProvider routeProvider) {
        ArrayList<LdcRouteProvider> tmp = new ArrayList<LdcRouteProvider>(ldcRouteProviders);
        tmp.add(routeProvider);
        // Sorting puts the larger order() first: with DrmLdcRouteProvider at 1000 and a rule at 0,
        // the DRM rule is consulted first. Equal orders keep their relative order, as
        // Collections.sort is stable.
        Collections.sort(tmp, new Comparator<LdcRouteProvider>() {
            @Override
            public int compare(LdcRouteProvider o1, LdcRouteProvider o2) {
                if (o1.order() > o2.order())
                    return -1;
                if (o1.order() < o2.order())
                    return 1;
                return 0;
            }
        });

        // A LinkedHashSet keeps the sorted order for iteration; the old set is replaced, not
        // modified.
        ldcRouteProviders = Sets.newLinkedHashSet(tmp);
        return true;
    }

    public boolean registeLdcRouteProviders(List<LdcRouteProvider> routeProviders) {
        for (LdcRouteProvider provider : routeProviders) {
            registeLdcRouteProvider(provider);
        }
        return true;
    }

    public boolean registeLdcPublishProvider(LdcPublishProvider publishProvider) {
        ArrayList<LdcPublishProvider> tmp = new ArrayList<LdcPublishProvider>(ldcPublishProviders);
        tmp.add(publishProvider);
        Collections.sort(tmp, new Comparator<LdcPublishProvider>() {
            @Override
            public int compare(LdcPublishProvider o1, LdcPublishProvider o2) {
                if (o1.order() > o2.order())
                    return -1;
                if (o1.order() < o2.order())
                    return 1;
                return 0;
            }
        });

        ldcPublishProviders = Sets.newLinkedHashSet(tmp);
        return true;
    }

    public boolean registeLdcPublishProviders(List<LdcPublishProvider> publishProviders) {
        for (LdcPublishProvider provider : publishProviders) {
            registeLdcPublishProvider(provider);
        }
        return true;
    }

    /**
     * Like registration, removal replaces the set with an updated copy.
     */
    public boolean unregisteLdcRouteProviders(LdcRouteProvider ldcRouteProvider) {
        Set<LdcRouteProvider> tmp = Sets.newLinkedHashSet(ldcRouteProviders);
        boolean removed = tmp.remove(ldcRouteProvider);
        ldcRouteProviders = tmp;
        return removed;
    }

    public boolean unregisteLdcPublishProviders(LdcPublishProvider ldcPublishProvider) {
        Set<LdcPublishProvider> tmp = Sets.newLinkedHashSet(ldcPublishProviders);
        boolean removed = tmp.remove(ldcPublishProvider);
        ldcPublishProviders = tmp;
        return removed;
    }

    public boolean needToPublishToRegistry(ProviderConfig providerConfig) {
        if (!EnterpriseZoneClientHolder.isZoneMode())
            return true;
        String currentZone = EnterpriseZoneClientHolder.getSelfZone();
        // The first rule reporting success decides; DrmLdcPublishProvider reports success in every
        // case, so once it is present, rules ordered after it are never asked.
        for (LdcPublishProvider ldcPublishProvider : ldcPublishProviders) {
            LdcPublishJudgeResult ldcPublishJudgeResult = ldcPublishProvider
                .zonePublish(providerConfig);
            if (ldcPublishJudgeResult.isSuccess()) {
                String cells = ldcPublishJudgeResult.getCell();
                // An empty cell list or "all" publishes everywhere. Otherwise the list is
                // comma-separated and the zone must start with one entry in upper case: cells
                // "ab,cd" with zone "CD1" publish, with zone "EF1" do not.
                if (StringUtils.isEmpty(cells) || "all".equals(cells))
                    return true;
                String[] cellArray = StringUtils.split(cells, ",");
                for (String cell : cellArray) {
                    if (currentZone.startsWith(cell.toUpperCase())) {
                        return true;
                    }
                }
                return false;
            }
        }
        // No rule succeeding, or no rules at all, means publish.
        return true;
    }

    public LdcRouteJudgeResult extractRouteId(ConsumerConfig consumerConfig, SofaRequest sofaRequest) {
        LdcRouteJudgeResult judgeResult = new LdcRouteJudgeResult();
        judgeResult.setSuccess(false);
        if (!EnterpriseZoneClientHolder.isZoneMode())
            return judgeResult;
        // A rule succeeding with a blank route id is skipped, and the next one is asked.
        for (LdcRouteProvider ldcRouteProvider : ldcRouteProviders) {
            LdcRouteJudgeResult tmpJudgeResult = ldcRouteProvider.uidGenerator(consumerConfig,
                sofaRequest);
            if (tmpJudgeResult.isSuccess()
                && StringUtils.isNotBlank(tmpJudgeResult.getRouteId())) {
                return tmpJudgeResult;
            }
        }
        // Outside zone mode, or when no rule yields a route id, the caller gets the unsuccessful
        // result built above.
        return judgeResult;

    }

    /**
     * 获取持有者
     * @return
     */
    public static LdcProviderManager getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    /**
     * 单例持有者
     */
    private static class SingletonClassInstance {
        private static LdcProviderManager INSTANCE = new LdcProviderManager();
    }

}
