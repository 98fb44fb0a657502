package com.alipay.sofa.rpc.registry.mesh;

import com.alipay.sofa.rpc.common.RpcConfigs;

/**
 * Lookups here never throw: any exception while reading a key ends in the default value.
 */
public class MeshRegistryConstants {
    /**
     * 依次从系统变量、环境变量、RpcConfigs 中取值，都取不到或出现异常时返回默认值
     *
     * @param primaryKey   键
     * @param defaultValue 默认值
     * @return 取到的值
     */
    public static String getStringValue(String primaryKey, String defaultValue) {
        // Order is system property, then environment variable, then RpcConfigs. An exception from
        // an earlier source returns the default without trying the later ones.
        try {
            // 优先获取 系统变量
            String returnValue = System.getProperty(primaryKey);
            if (returnValue != null) {
                return returnValue;
            }
            // 获取环境变量
            returnValue = System.getenv(primaryKey);
            if (returnValue != null) {
                return returnValue;
            }
            // 获取RPC配置
            returnValue = RpcConfigs.getStringValue(primaryKey);
            if (returnValue == null) {
                return defaultValue;
            } else {
                return returnValue;
            }
        } catch (Exception e) {
            // ignore
            return defaultValue;
        }
    }

    /**
     * 按 primaryKey、secondaryKey 的顺序取值
     *
     * @param primaryKey   第一个键
     * @param secondaryKey 第二个键
     * @param defaultValue 默认值
     * @return 取到的值
     */
    public static String getStringValue(String primaryKey, String secondaryKey, String defaultValue) {
        try {
            // 优先获取 primaryKey的 KV
            String returnValue = getStringValue(primaryKey, null);
            if (returnValue != null) {
                return returnValue;
            }
            return getStringValue(secondaryKey, defaultValue);
        } catch (Exception e) {
            // ignore
            return defaultValue;
        }
    }

    /**
     * 按 primaryKey、secondaryKey、thirdKey 的顺序取值
     *
     * @param primaryKey   第一个键
     * @param secondaryKey 第二个键
     * @param thirdKey     第三个键
     * @param defaultValue 默认值
     * @return 取到的值
     */
    public static String getStringValue(String primaryKey, String secondaryKey, String thirdKey,
                                        String defaultValue) {
        try {
            // 优先获取 primaryKey的 KV
            String returnValue = getStringValue(primaryKey, null);
            if (returnValue != null) {
                return returnValue;
            }
            returnValue = getStringValue(secondaryKey, null);
            if (returnValue != null) {
                return returnValue;
            }
            return getStringValue(thirdKey, defaultValue);
        } catch (Exception e) {
            // ignore
            return defaultValue;
        }
    }

}
