package com.alipay.sofa.rpc.servcegovern.model;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.google.common.base.Objects;

import java.util.List;

/**
 *
 * 服务降级动作，当规则条件命中后，触发该动作
 * 当有其他排查需求时，可以通过扩展属性扩展
 */
public class Action {

    /**
     * action类型，内置默认支持reject拒绝返回
     */
    private String type;

    /**
     * 动作是否 开启，如果不开启，则说明暂时不使用此降级策略
     */
    private boolean enabled;

    /**
     * 扩展属性，key-value对
     */
    private List<KVPair> extension;

    public Action() {
    }

    /**
     * Getter method for property <tt>type</tt>.
     *
     * @return property value of type
     */
    public String getType() {
        return type;
    }

    /**
     * Setter method for property <tt>type</tt>.
     *
     * @param type value to be assigned to property type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Getter method for property <tt>extension</tt>.
     *
     * @return property value of extension
     */
    public List<KVPair> getExtension() {
        return extension;
    }

    /**
     * Getter method for property <tt>enabled</tt>.
     *
     * @return property value of enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Setter method for property <tt>enabled</tt>.
     *
     * @param enabled value to be assigned to property enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Setter method for property <tt>extension</tt>.
     *
     * @param extension value to be assigned to property extension
     */
    public void setExtension(List<KVPair> extension) {
        this.extension = extension;
    }

    /**
     * 根据key来获取扩展属性值
     * @param key 扩展属性的key
     * @return 扩展属性值，未找到时为null
     */
    public String getExtensionValue(String key) {
        // A null or empty extension list gives null.
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        String result = null;
        // The first pair whose key matches wins; later duplicates are ignored.
        for (KVPair kvPair : extension) {
            if (StringUtils.equals(key, kvPair.getKey())) {
                result = kvPair.getValue();
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Action{" +
            "type='" + type + '\'' +
            ", enabled=" + enabled +
            ", extension=" + extension +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Action action = (Action) o;
        // List equality depends on order, so the same pairs in another order make the actions
        // unequal.
        return enabled == action.enabled &&
                Objects.equal(type, action.type) &&
                Objects.equal(extension, action.extension);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal actions hash alike.
        return Objects.hashCode(type, enabled, extension);
    }
}
