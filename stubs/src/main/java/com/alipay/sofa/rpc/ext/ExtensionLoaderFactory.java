/* Stand-in for the RPC core's access to the extension loader of a type. */
package com.alipay.sofa.rpc.ext;

public class ExtensionLoaderFactory {

    public static <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
        return ExtensionLoader.getExtensionLoader(type);
    }
}
