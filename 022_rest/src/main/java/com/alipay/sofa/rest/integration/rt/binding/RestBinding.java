/*
 * Represents a REST reference inside the SOFA runtime as a binding of type "rest". The binding's
 * hash comes from the wrapped RestBindingParam, while getURI, getBindingPropertyContent and
 * healthCheck return null. The package-private constants name the XML tags and attribute keys of
 * the rest binding configuration, such as vip, direct-access, method, param, global-attrs and
 * route.
 */
package com.alipay.sofa.rest.integration.rt.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.AbstractBinding;
import com.alipay.sofa.runtime.spi.health.HealthResult;

import org.w3c.dom.Element;

/**
 * Rest Binding
 *
 */
public class RestBinding extends AbstractBinding {

    /**
     * Shared with RestBindingParam so that both report the same binding type.
     */
    static final BindingType REST_BINDING_TYPE        = new BindingType("rest");

    /** 标签名称 */
    static final String      TAG_VIP                  = "vip";
    static final String      TAG_DIRECT_ACCESS        = "direct-access";

    /** vip标签属性名称 */
    static final String      VIP_ATTR_BASEPATH        = "base-path";

    /** base-path标签属性名称 */
    static final String      ATTR_PORT                = "port";

    /** method标签属性名称 */
    static final String      TAG_MTD                  = "method";

    static final String      MTD_ATTR_NAME            = "name";

    /** param标签属性名称 */
    static final String      TAG_PARAM                = "param";
    static final String      PARAM_ATTR_INVOKE_TYPE   = "invoke-type";

    /** 上下文属性 */
    static final String      TAG_GLOBAL_ATTRS         = "global-attrs";
    /** test-url */
    static final String      ATTR_TEST_URL            = "test-url";

    static final String      TAG_ROUTE                = "route";
    static final String      ATTR_TARGET_URL     = "target-url";

    private RestBindingParam bindingParam;

    public RestBinding(RestBindingParam bindingParam) {
        this.bindingParam = bindingParam;
    }

    public RestBindingParam getBindingParam() {
        return bindingParam;
    }

    public String getURI() {
        return null;
    }

    public BindingType getBindingType() {
        return REST_BINDING_TYPE;
    }

    public Element getBindingPropertyContent() {
        return null;
    }

    public int getBindingHashCode() {
        // Delegates to ReferenceDefinition.hashCode, so the value changes whenever any field of
        // the definition changes; a null param gives 0.
        return bindingParam == null ? 0 : bindingParam.hashCode();
    }

    public HealthResult healthCheck() {
        return null;
    }
}
