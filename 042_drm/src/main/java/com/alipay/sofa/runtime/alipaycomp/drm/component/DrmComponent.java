/*
 * Wraps a distributed resource object as a runtime component of type drm and registers it with a
 * DRM manager when activated. The constructor fixes the object, the optional app name and the
 * runtime context. activate picks the newer or the older manager from the annotations on the
 * object's class, then moves the status from RESOLVED to ACTIVATED.
 */
package com.alipay.sofa.runtime.alipaycomp.drm.component;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.DistributedResourceManager;
import com.alipay.drm.client.api.annotation.DObject;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.runtime.api.ServiceRuntimeException;
import com.alipay.sofa.runtime.api.component.Property;
import com.alipay.sofa.runtime.model.ComponentStatus;
import com.alipay.sofa.runtime.model.ComponentType;
import com.alipay.sofa.runtime.spi.component.AbstractComponent;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.util.ComponentNameFactory;

import java.util.Map;

/**
 * drm component
 *
 */
public class DrmComponent extends AbstractComponent {

    public static final ComponentType DRM_COMPONENT_TYPE = new ComponentType("drm");

    /** distributed resource object */
    private Object                    drmObject;

    /**
     * Optional; when null, activate falls back to the runtime context's app name.
     */
    private String                    drmAppName;

    private DistributedResourceManager newDrmManager = DRMClient.getInstance();

    private com.alipay.sofa.service.spi.drm.DistributedResourceManager oldDrmManager = com.alipay.sofa.service.api.drm.DRMClient.getInstance();

    public DrmComponent(Object drmObject, String drmAppName, SofaRuntimeContext sofaRuntimeContext) {
        // Rejected early because activate and the component name both read the object's class.
        if (drmObject == null) {
            throw new ServiceRuntimeException("The distributed resource object must not be null.");
        }
        this.drmObject = drmObject;
        this.drmAppName = drmAppName;
        this.sofaRuntimeContext = sofaRuntimeContext;
        // The name is built from the component type and the object's class, not from the instance
        // itself.
        this.componentName = ComponentNameFactory.createComponentName(DRM_COMPONENT_TYPE,
            drmObject.getClass());
    }

    @Override
    public void activate() throws ServiceRuntimeException {

        /*
         * 改造向后兼容: 如果当前分布式资源所属对象的定义类没有使用
         * {@link com.alipay.drm.client.api.annotation} 注解, 则使用老版本 DRM 接口进行注册
         * */
        if (null != drmObject.getClass().getAnnotation(DResource.class)
            || null != drmObject.getClass().getAnnotation(DObject.class)) {
            // Only the newer manager takes an app name; for example, a null drmAppName registers
            // under sofaRuntimeContext.getAppName().
            newDrmManager.register(drmObject,
                drmAppName == null ? sofaRuntimeContext.getAppName() : drmAppName);

        } else {
            oldDrmManager.register(drmObject);
        }
        // Registration has already run at this point; a RESOLVED component becomes ACTIVATED, and
        // any other status is left as it is.
        if (componentStatus != ComponentStatus.RESOLVED) {
            return;
        }
        componentStatus = ComponentStatus.ACTIVATED;
    }

    public ComponentType getType() {
        return DRM_COMPONENT_TYPE;
    }

    public Map<String, Property> getProperties() {
        return null;
    }
}
