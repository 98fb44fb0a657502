/*
 * Shared base for DRM holders: a logger, the configuration that receives updates, and the inited
 * flag that gates them.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

public class DrmConfig {

    protected static final Logger LOGGER  = LoggerFactory.getLogger(DrmConfig.class);

    /**
     * Volatile, so a true value set by the constructing thread is seen by any thread that delivers
     * DRM callbacks.
     */
    protected volatile boolean    inited  = false;
    protected AbstractDrmConfiguration drmConfiguration;

    public void setInited(boolean inited) {
        this.inited = inited;
    }
}
