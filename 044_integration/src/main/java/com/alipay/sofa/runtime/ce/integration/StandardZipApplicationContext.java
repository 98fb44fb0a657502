/*
 * A Spring application context for a deployed module that resolves resource locations and wraps
 * every resolved resource in a VelocityFilterResource. Each wrapper carries the app name, the
 * resource's file name, the property map and the deployment manifest. The constructor takes these
 * from its arguments and the deployment descriptor. getResource chooses the underlying resource
 * type from the location prefix, and getResources lets the inherited pattern resolver find matches
 * before wrapping each one. The jar file is set only for a JarDeploymentDescriptor, and that
 * decides how "bundle-jar:" locations are read.
 */
package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import com.alipay.sofa.runtime.spi.deployment.JarDeploymentDescriptor;
import com.alipay.sofa.runtime.spring.BundleJarResource;
import com.alipay.sofa.runtime.spring.VelocityFilterResource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;

public class StandardZipApplicationContext extends GenericApplicationContext {
                                                                             /**
                                                                              * Property map handed to every wrapped resource; the
                                                                              * field refers to the same map the caller passed in.
                                                                              */
                                                                             private Map<String, String> properties;
                                                                             private Manifest            manifest;
                                                                             /**
                                                                              * Stays null unless the descriptor is a
                                                                              * JarDeploymentDescriptor; getResource tests it to
                                                                              * choose between reading from the jar and falling
                                                                              * back to the class loader.
                                                                              */
                                                                             private JarFile             jarFile;
                                                                             private String              appName;

                                                                             public StandardZipApplicationContext(String name,
                                                                                                                  Map<String, String> properties,
                                                                                                                  DeploymentDescriptor dd,
                                                                                                                  DefaultListableBeanFactory defaultListableBeanFactory) {
                                                                                 // The given bean factory becomes this context's
                                                                                 // internal factory, so beans registered in it belong
                                                                                 // to this context.
                                                                                 super(
                                                                                     defaultListableBeanFactory);
                                                                                 this.properties = properties;
                                                                                 this.manifest = dd
                                                                                     .getManifest();
                                                                                 this.appName = name;
                                                                                 if (dd instanceof JarDeploymentDescriptor) {
                                                                                     this.jarFile = ((JarDeploymentDescriptor) dd)
                                                                                         .getJarFile();
                                                                                 }
                                                                             }

    /** 
     * @see org.springframework.context.support.AbstractApplicationContext#getResource(java.lang.String)
     */
    @Override
    public Resource getResource(String location) {
        Assert.notNull(location, "Location must not be null");
        // The "classpath:" prefix is stripped and the rest is resolved with this context's class
        // loader, e.g. "classpath:META-INF/a.xml" is looked up as "META-INF/a.xml".
        if (location.startsWith("classpath:")) {
            ClassPathResource res = new ClassPathResource(
                location.substring("classpath:".length()),
                getClassLoader());
            return new VelocityFilterResource(appName, res.getFilename(), res, properties, manifest);
        } else if (location.startsWith("bundle-jar:")) {
            // With a jar present, the path after "bundle-jar:" is looked up inside that jar, and
            // jarFile.getName() supplies the jar's path name.
            if (jarFile != null) {
                // use jarFile directly
                BundleJarResource res = new BundleJarResource(
                    location.substring("bundle-jar:"
                        .length()), jarFile, jarFile.getName());
                return new VelocityFilterResource(appName, res.getFilename(), res, properties,
                    manifest);
            } else {
                // Without a jar, a "bundle-jar:" location is resolved through the class loader in
                // the same way as a "classpath:" location.
                ClassPathResource res = new ClassPathResource(
                    location.substring("bundle-jar:"
                        .length()), getClassLoader());
                return new VelocityFilterResource(appName, res.getFilename(), res, properties,
                    manifest);
            }
        } else {
            // A location with neither prefix is first tried as an absolute URL, e.g.
            // "file:/tmp/x.xml". A string with no scheme, such as "conf/x.xml", throws
            // MalformedURLException and is resolved with getResourceByPath instead.
            try {
                // Try to parse the location as a URL...
                URL url = new URL(location);
                UrlResource resource = new UrlResource(url);
                return new VelocityFilterResource(appName, resource.getFilename(),
                    resource, properties, manifest);
            } catch (MalformedURLException ex) {
                // Not a URL: resolve this as a relative path
                return new VelocityFilterResource(appName, getResourceByPath(location).getFilename(),
                    getResourceByPath(location), properties, manifest);
            }
        }
    }

    /** 
     * @see org.springframework.core.io.support.ResourcePatternResolver#getResources(java.lang.String)
     */
    @Override
    public Resource[] getResources(String locationPattern) throws IOException {
        // Wildcard matching is left entirely to the inherited resolver; this method only wraps the
        // results, keeping their order and count, so no matches yields an empty array.
        Resource[] originResources = getResourcePatternResolver().getResources(locationPattern);
        Resource[] resources = new Resource[originResources.length];
        for (int i = 0; i < originResources.length; i++) {
            // Each wrapper is given the original resource's file name and the same app name,
            // properties and manifest that getResource uses.
            resources[i] = new VelocityFilterResource(appName,
                originResources[i].getFilename(), originResources[i], properties, manifest);
        }
        return resources;
    }
}
