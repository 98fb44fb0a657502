/*
 * A GenericApplicationContext that wraps every resource it hands out, single or pattern-matched,
 * in a VelocityDecoratedResource carrying the module config properties. XML that the module loads
 * through this context is therefore read via that wrapper.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;

/**
 * @Description: 模块上下文
 */
public class StandardModuleContext extends GenericApplicationContext {

    public static final String CLASSPATH = "classpath:";

    private Properties      properties;

    /**
     * @param beanFactory  – the DefaultListableBeanFactory instance to use for this context
     */
    public StandardModuleContext(DefaultListableBeanFactory beanFactory, Properties properties) {
        super(beanFactory);
        this.properties = properties;
    }

    @Override
    public Resource getResource(String location) {
        Assert.notNull(location, "Location must not be null");
        // There are three cases. "classpath:META-INF/a.xml" becomes
        // ClassPathResource("META-INF/a.xml") on this context's class loader, which
        // DynamicModuleContextLoader sets to the module loader. A parseable URL such as
        // file:/x/b.xml becomes a UrlResource. Anything else, such as a bare path, falls to
        // getResourceByPath.
        if (location.startsWith(CLASSPATH)) {
            ClassPathResource classpathResource = new ClassPathResource(
                    location.substring(CLASSPATH.length()), getClassLoader());
            return new VelocityDecoratedResource(classpathResource, properties);
        }
        try {
            URL url = new URL(location);
            Resource resource = new UrlResource(url);
            return new VelocityDecoratedResource(resource, properties);
        } catch (MalformedURLException ex) {
            Resource resource = this.getResourceByPath(location);
            return new VelocityDecoratedResource(resource, properties);
        }
    }

    @Override
    public Resource[] getResources(String locationPattern)
            throws IOException {
        // Matches come from the context's pattern resolver and are wrapped one by one; no match
        // yields an empty array.
        Resource[] resources = getResourcePatternResolver().getResources(locationPattern);
        Resource[] velocityRes = new Resource[resources.length];
        for (int i = 0; i < resources.length; i++) {
            velocityRes[i] = new VelocityDecoratedResource(resources[i], properties);
        }
        return velocityRes;
    }
}
