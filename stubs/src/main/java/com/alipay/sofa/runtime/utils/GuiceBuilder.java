/* Stand-in for the runtime core: small helpers of the runtime. */
package com.alipay.sofa.runtime.utils;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the runtime plug-in's injector from the given modules and the modules named, one class
 * a line, in every META-INF/sofa-runtime/guice-modules resource of the class loader.
 */
public class GuiceBuilder {
    public static final String MODULES_RESOURCE = "META-INF/sofa-runtime/guice-modules";

    public static Injector build(ClassLoader classLoader, Module[] modules) {
        List<Module> all = new ArrayList<Module>();
        Set<Class<?>> seen = new LinkedHashSet<Class<?>>();
        for (Module module : modules) {
            all.add(module);
            seen.add(module.getClass());
        }
        try {
            Enumeration<URL> urls = classLoader.getResources(MODULES_RESOURCE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(),
                    StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null;) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        Class<?> clazz = classLoader.loadClass(line);
                        if (seen.add(clazz)) {
                            all.add((Module) clazz.getDeclaredConstructor().newInstance());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("read " + MODULES_RESOURCE, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("load a module of " + MODULES_RESOURCE, e);
        }
        return Guice.createInjector(all);
    }
}
