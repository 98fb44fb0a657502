/* Stand-in for the RPC core's extension loader. It reads the registration files
 * META-INF/services/sofa-rpc/<extension point class name> (one implementation class name a line, # starts a
 * comment) from the class path, after the core's own implementations; the name of each implementation is the value
 * of its @Extension. When two share a name, the one marked override (else the higher order) takes the place. */
package com.alipay.sofa.rpc.ext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionLoader<T> {

    public static final String                              PATH    = "META-INF/services/sofa-rpc/";

    private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<Class<?>, ExtensionLoader<?>>();

    private final Class<T>                                  type;

    private final Map<String, ExtensionClass<T>>            all     = new LinkedHashMap<String, ExtensionClass<T>>();

    /** the core's own implementations, loaded before the registration files */
    private static final Map<String, String[]>              BUILT_IN = new java.util.HashMap<String, String[]>();

    static {
        BUILT_IN.put("com.alipay.sofa.rpc.server.Server", new String[] {
                "com.alipay.sofa.rpc.server.bolt.BoltServer", "com.alipay.sofa.rpc.server.rest.RestServer" });
        BUILT_IN.put("com.alipay.sofa.rpc.transport.ClientTransport",
            new String[] { "com.alipay.sofa.rpc.transport.bolt.BoltClientTransport" });
        BUILT_IN.put("com.alipay.sofa.rpc.filter.Filter",
            new String[] { "com.alipay.sofa.rpc.filter.sofatracer.ConsumerTracerFilter" });
        BUILT_IN.put("com.alipay.sofa.rpc.transmit.TransmitLauncher",
            new String[] { "com.alipay.sofa.rpc.transmit.DefaultTransmitLauncher" });
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
        ExtensionLoader<T> loader = (ExtensionLoader<T>) LOADERS.get(type);
        if (loader == null) {
            synchronized (LOADERS) {
                loader = (ExtensionLoader<T>) LOADERS.get(type);
                if (loader == null) {
                    loader = new ExtensionLoader<T>(type);
                    LOADERS.put(type, loader);
                }
            }
        }
        return loader;
    }

    private ExtensionLoader(Class<T> type) {
        this.type = type;
        ClassLoader classLoader = ExtensionLoader.class.getClassLoader();
        if (BUILT_IN.containsKey(type.getName())) {
            for (String className : BUILT_IN.get(type.getName())) {
                load(classLoader, className);
            }
        }
        try {
            Enumeration<URL> urls = classLoader.getResources(PATH + type.getName());
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(),
                    StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        line = (comment >= 0 ? line.substring(0, comment) : line).trim();
                        if (!line.isEmpty()) {
                            // Each remaining line is taken whole as a class name in this stub,
                            // whereas the public SOFARPC loader also accepts lines of the form
                            // alias=className.
                            load(classLoader, line);
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Load extensions of " + type.getName() + " failed", e);
        }
    }

    private void load(ClassLoader classLoader, String className) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Extension class not found: " + className, e);
        }
        if (!type.isAssignableFrom(clazz)) {
            throw new IllegalStateException(className + " is not a " + type.getName());
        }
        Extension extension = clazz.getAnnotation(Extension.class);
        if (extension == null) {
            throw new IllegalStateException(className + " has no @Extension");
        }
        @SuppressWarnings("unchecked")
        ExtensionClass<T> loaded = new ExtensionClass<T>((Class<? extends T>) clazz, extension.value(),
            extension.order(), extension.override());
        ExtensionClass<T> old = all.get(extension.value());
        if (old != null && old.getClazz() != clazz) {
            boolean replace = loaded.isOverride() && !old.isOverride()
                || loaded.isOverride() == old.isOverride() && loaded.getOrder() > old.getOrder();
            if (!replace) {
                return;
            }
        }
        all.put(extension.value(), loaded);
    }

    public ExtensionClass<T> getExtensionClass(String alias) {
        return all.get(alias);
    }

    /** every loaded extension, by order (lowest first) */
    public List<ExtensionClass<T>> getAllExtensions() {
        List<ExtensionClass<T>> list = new ArrayList<ExtensionClass<T>>(all.values());
        Collections.sort(list, new Comparator<ExtensionClass<T>>() {
            @Override
            public int compare(ExtensionClass<T> o1, ExtensionClass<T> o2) {
                return Integer.compare(o1.getOrder(), o2.getOrder());
            }
        });
        return list;
    }

    public T getExtension(String alias) {
        ExtensionClass<T> extensionClass = all.get(alias);
        if (extensionClass == null) {
            throw new IllegalStateException("No extension " + type.getSimpleName() + " named " + alias);
        }
        Extensible extensible = type.getAnnotation(Extensible.class);
        return extensible != null && extensible.singleton() ? extensionClass.getSingletonInstance() : extensionClass
            .getExtInstance();
    }

    public T getExtension(String alias, Class<?>[] argTypes, Object[] args) {
        ExtensionClass<T> extensionClass = all.get(alias);
        if (extensionClass == null) {
            throw new IllegalStateException("No extension " + type.getSimpleName() + " named " + alias);
        }
        return extensionClass.getExtInstance(argTypes, args);
    }
}
