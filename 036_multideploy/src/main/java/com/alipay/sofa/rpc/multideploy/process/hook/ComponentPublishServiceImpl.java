/*
 * Decides whether a service is published, based on the deployment mode. Plain single deployment
 * always publishes. Multi-deploy-2 publishes only where MultiDeploy2Util reports a master system,
 * and multi-deploy publishes only for app names in a master set copied at construction.
 * needPublishSingleInterface adds a veto for SofaServiceMetadata marked cloud-only, which applies
 * only in the multi modes.
 */
package com.alipay.sofa.rpc.multideploy.process.hook;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.log.MultiDeploy2Util;
import com.alipay.sofa.rpc.registry.ComponentPublishService;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;

import java.util.HashSet;
import java.util.Set;

/**
 * 多应用共存场景下的服务发布判断
 */
public class ComponentPublishServiceImpl implements ComponentPublishService {

    /**
     * Copied once in the constructor, so master apps reported later are not seen.
     */
    private Set<String> masterSystemSet = new HashSet<String>();

    public ComponentPublishServiceImpl() {
        if (MultiDeployUtil.getMasterApps().size() > 0) {
            masterSystemSet.addAll(MultiDeployUtil.getMasterApps());
        }
    }

    @Override
    public boolean needPublishSingleInterface(String appName, ServiceMetadata serviceMetadata) {
        // Example under multi-deploy with masters {A}: app A publishes unless the service is
        // cloud-only, and app B never publishes.
        if (serviceMetadata instanceof SofaServiceMetadata) {
            SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) serviceMetadata;
            //单应用部署直接发布
            if (isSingleApplication()) {
                return true;
            } else {
                //主备同步部署在master应用下直接发布：主系统判断通过 & 并且不是仅在云上发布
                return needPublishInterface(appName) && !sofaServiceMetadata.isOnlyPublishInCloud();
            }
        }
        //非SOFA服务元数据时仅按部署类型判断
        return needPublishInterface(appName);
    }

    @Override
    public boolean needPublishInterface(String appName) {
        // Multi-deploy-2 is checked first, so it wins when both modes are on; appName is ignored
        // in that branch.
        if (MultiDeploy2Util.isMultiDeploy2()) {
            //多应用2场景下只在master应用上做服务发布
            return MultiDeploy2Util.isMasterSystem();
        } else if (MultiDeployUtil.isMultiDeploy()) {
            //主备同步应用只在master应用上做服务发布
            return masterSystemSet.contains(appName);
        } else {
            //单应用部署类型下直接放行
            return true;
        }
    }

    /**
     * True only when neither multi mode is on.
     */
    private boolean isSingleApplication() {
        boolean isMultiDeploy2 = MultiDeploy2Util.isMultiDeploy2();
        boolean isMultiDeploy = MultiDeployUtil.isMultiDeploy();
        return !isMultiDeploy && !isMultiDeploy2;
    }
}
