/* Stand-in for the RPC core's dynamic configuration keys:
 * sofa.{provider|consumer}.service.<service>.<key> and sofa.{provider|consumer}.method.<service>.<method>.<key>. */
package com.alipay.sofa.rpc.dynamic;

public class DynamicConfigKeyHelper {

    private static final String PROVIDER_SERVICE = "sofa.provider.service.";

    private static final String CONSUMER_SERVICE = "sofa.consumer.service.";

    private static final String PROVIDER_METHOD  = "sofa.provider.method.";

    private static final String CONSUMER_METHOD  = "sofa.consumer.method.";

    public static String buildProviderServiceProKey(String service, String key) {
        return PROVIDER_SERVICE + service + "." + key;
    }

    public static String buildConsumerServiceProKey(String service, String key) {
        return CONSUMER_SERVICE + service + "." + key;
    }

    public static String buildProviderMethodProKey(String service, String method, String key) {
        return PROVIDER_METHOD + service + "." + method + "." + key;
    }

    public static String buildConsumerMethodProKey(String service, String method, String key) {
        return CONSUMER_METHOD + service + "." + method + "." + key;
    }

    public static boolean isSofaProKey(String key) {
        return key != null
               && (key.startsWith(PROVIDER_SERVICE) || key.startsWith(CONSUMER_SERVICE)
                   || key.startsWith(PROVIDER_METHOD) || key.startsWith(CONSUMER_METHOD));
    }

    /** the service of a service key; empty when the key is not one */
    public static String extractServiceNameFromServiceProKey(String key) {
        String rest = strip(key, PROVIDER_SERVICE, CONSUMER_SERVICE);
        if (rest == null || rest.lastIndexOf('.') <= 0) {
            return "";
        }
        return rest.substring(0, rest.lastIndexOf('.'));
    }

    /** the service of a method key; empty when the key is not one */
    public static String extractServiceNameFromMethodProKey(String key) {
        String rest = strip(key, PROVIDER_METHOD, CONSUMER_METHOD);
        if (rest == null || rest.lastIndexOf('.') <= 0) {
            return "";
        }
        rest = rest.substring(0, rest.lastIndexOf('.'));
        return rest.lastIndexOf('.') <= 0 ? "" : rest.substring(0, rest.lastIndexOf('.'));
    }

    private static String strip(String key, String prefix1, String prefix2) {
        if (key == null) {
            return null;
        } else if (key.startsWith(prefix1)) {
            return key.substring(prefix1.length());
        } else if (key.startsWith(prefix2)) {
            return key.substring(prefix2.length());
        }
        return null;
    }
}
