/* Stand-in for the dynamic-config (DRM) client: resources get their attribute values from a settings file and from pushes. */
package com.alipay.drm.client;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered resources get each @DAttribute field's value, first from the settings file (system
 * property drm.config.file, else ${user.home}/conf/drm.properties; keys "resourceId.attribute"),
 * then from every push. A value goes through the setter set&lt;Attribute&gt; when there is one.
 */
public class DRMClient implements DistributedResourceManager {
    private static final DRMClient           INSTANCE  = new DRMClient();

    private final Map<String, List<Object>> resources = new ConcurrentHashMap<String, List<Object>>();

    public static DRMClient getInstance() {
        return INSTANCE;
    }

    @Override
    public void register(Object resource, String appName) {
        registerById(resource, resourceId(resource, null));
    }

    @Override
    public void register(Object resource, Config config) {
        registerById(resource, resourceId(resource, config == null ? null : config.getId()));
    }

    private void registerById(Object resource, String id) {
        List<Object> list = resources.get(id);
        if (list == null) {
            list = new CopyOnWriteArrayList<Object>();
            resources.put(id, list);
        }
        list.add(resource);
        Properties settings = loadSettings();
        for (Field field : attributes(resource.getClass())) {
            String value = settings.getProperty(id + "." + field.getName());
            if (value != null) {
                set(resource, field, value);
            }
        }
    }

    /** Pushes a value to the attribute of every resource registered under the id; returns how many took it. */
    public int push(String resourceId, String attribute, String value) {
        int count = 0;
        List<Object> list = resources.get(resourceId);
        if (list == null) {
            return 0;
        }
        for (Object resource : list) {
            for (Field field : attributes(resource.getClass())) {
                if (field.getName().equals(attribute)) {
                    set(resource, field, value);
                    count++;
                }
            }
        }
        return count;
    }

    public List<String> getResourceIds() {
        return new ArrayList<String>(resources.keySet());
    }

    private static String resourceId(Object resource, String given) {
        if (given != null && given.length() > 0) {
            return given;
        }
        DResource annotation = resource.getClass().getAnnotation(DResource.class);
        return annotation != null ? annotation.id() : resource.getClass().getName();
    }

    private static List<Field> attributes(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(DAttribute.class)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void set(Object resource, Field field, String value) {
        String name = field.getName();
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Object converted = convert(field.getType(), value);
        try {
            Method method = findSetter(resource.getClass(), setter, field.getType());
            if (method != null) {
                method.setAccessible(true);
                method.invoke(resource, converted);
            } else {
                field.setAccessible(true);
                field.set(resource, converted);
            }
        } catch (Exception e) {
            throw new IllegalStateException("set " + name + " of " + resource.getClass().getName(), e);
        }
    }

    private static Method findSetter(Class<?> clazz, String name, Class<?> type) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, type);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, String value) {
        if (type == String.class || type == Object.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        return value;
    }

    private static Properties loadSettings() {
        Properties properties = new Properties();
        String path = System.getProperty("drm.config.file", System.getProperty("user.home")
                                                            + File.separator + "conf"
                                                            + File.separator + "drm.properties");
        File file = new File(path);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("read " + file, e);
            }
        }
        return properties;
    }
}
