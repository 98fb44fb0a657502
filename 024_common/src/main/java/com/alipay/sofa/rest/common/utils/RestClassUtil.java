/*
 * Reflection helpers that classify types for JAX-RS: interfaces carrying @Path or an HTTP-method
 * annotation, classes marked @Provider or treated by RESTEasy as root resources, and the types in
 * a hierarchy that carry a given annotation. The class also gathers fields across a superclass
 * chain and unwraps CGLIB proxies by finding the $$ separator in the class name. All methods are
 * static and keep no state, and several return an empty set or false for null input.
 */
package com.alipay.sofa.rest.common.utils;

import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.ArrayUtils;
import org.jboss.resteasy.util.GetRestful;
import org.jboss.resteasy.util.IsHttpMethod;

/**
 * <p/>
 * RESTful Class Utils
 */
public class RestClassUtil {

    public static final String CGLIB_CLASS_SEPARATOR = "$$";

    /**
     * Get the restful interfaces of the clazz
     *
     * @param clazz
     * @return
     */
    public static Set<Class> getRestfulInterfaces(Class clazz) {
        Set<Class> classSet = new HashSet<Class>();
        if (clazz == null) {
            return classSet;
        }
        // Only the interfaces that clazz declares directly are checked, not those of its
        // superclasses or superinterfaces.
        Class[] itfs = clazz.getInterfaces();
        for (Class itf : itfs) {
            if (isRestInterface(itf)) {
                classSet.add(itf);
            }
        }
        return classSet;
    }

    public static boolean isRestInterface(Class itf) {
        Preconditions.checkArgument((itf != null && itf.isInterface()),
            "%s is not an interface!", itf.getName());
        if (itf.isAnnotationPresent(Path.class)) {
            return true;
        }
        // getMethods includes methods inherited from superinterfaces, so an HTTP-method annotation
        // on a parent interface also makes itf count as a REST interface.
        Method[] mtds = itf.getMethods();
        for (Method mtd : mtds) {
            Set<String> httpmtds = IsHttpMethod.getHttpMethods(mtd);
            if (httpmtds != null && !httpmtds.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRestProvider(Class clazz) {
        if (clazz == null) {
            return false;
        }
        return clazz.isAnnotationPresent(Provider.class);
    }

    public static boolean isRestResource(Class clazz) {
        if (clazz == null) {
            return false;
        }
        return GetRestful.isRootResource(clazz);
    }

    /**
     * 获取类定义中的所有字段，包含从 Super Class 中继承下来的字段
     *
     * @param beanClass
     *            Bean所属的类
     * @return 字段类型
     */
    public static Field[] getAllFields(Class beanClass) {
        if (beanClass == null) {
            return null;
        }
        // The recursion walks up to Object, whose superclass is null. The subclass's declared
        // fields come first, then each ancestor's, and private fields are included. For example, B
        // extends A gives B's fields, then A's, then Object's (none).
        Field[] fields = beanClass.getDeclaredFields();
        Class superClass = beanClass.getSuperclass();
        if (superClass != null) {
            Field[] superFields = getAllFields(superClass);
            fields = (Field[]) ArrayUtils.addAll(fields, superFields);
        }
        return fields;
    }

    public static Class<?> getTargetClass(Object candidate) {
        Assert.notNull(candidate, "Candidate object must not be null");
        // A CGLIB proxy subclasses the proxied class, so its superclass is the real target. For
        // example, a class named Foo$$EnhancerByCGLIB$$1 yields Foo.
        return isCglibProxyClass(candidate.getClass()) ? candidate.getClass().getSuperclass()
            : candidate.getClass();
    }

    public static boolean isCglibProxyClass(Class<?> clazz) {
        return clazz != null && isCglibProxyClassName(clazz.getName());
    }

    public static boolean isCglibProxyClassName(String className) {
        return (className != null && className.contains(CGLIB_CLASS_SEPARATOR));
    }

    public static Set<Class> getClassesWithAnnotation(Class<?> clazz,
                                                      Class<? extends Annotation> annotation) {
        Set<Class> classes = new HashSet<Class>();
        if (clazz == null || annotation == null) {
            return classes;
        }

        // Checks clazz and the interfaces it declares directly, then recurses up the superclass
        // chain and stops before Object. Superinterfaces of those interfaces are not searched, and
        // types found more than once collapse into the set.
        if (clazz.isAnnotationPresent(annotation)) {
            classes.add(clazz);
        }
        for (Class intf : clazz.getInterfaces()) {
            if (intf.isAnnotationPresent(annotation)) {
                classes.add(intf);
            }
        }

        Class superClass = clazz.getSuperclass();
        if (superClass != Object.class && superClass != null) {
            classes.addAll(getClassesWithAnnotation(superClass, annotation));
        }
        return classes;
    }
}
