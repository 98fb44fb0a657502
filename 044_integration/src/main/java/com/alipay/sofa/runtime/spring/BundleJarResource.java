/*
 * Spring resource over one entry of an already-open jar; the entry is looked up in the jar on
 * every call. Closing the jar is left to whoever opened it.
 */
package com.alipay.sofa.runtime.spring;

import org.springframework.core.io.AbstractResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An entry of a module jar.
 */
public class BundleJarResource extends AbstractResource {
    private final String  path;
    private final JarFile jarFile;
    private final String  jarName;

    public BundleJarResource(String path, JarFile jarFile, String jarName) {
        // Jar entry names carry no leading slash, so "/META-INF/spring/a.xml" becomes
        // "META-INF/spring/a.xml".
        this.path = path.startsWith("/") ? path.substring(1) : path;
        this.jarFile = jarFile;
        this.jarName = jarName;
    }

    @Override
    public boolean exists() {
        return jarFile.getJarEntry(path) != null;
    }

    @Override
    public String getFilename() {
        // With no slash, lastIndexOf gives -1 and the whole path is returned;
        // "META-INF/spring/a.xml" gives "a.xml".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getDescription() {
        return "bundle-jar:" + jarName + "!/" + path;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        JarEntry entry = jarFile.getJarEntry(path);
        // A missing entry raises FileNotFoundException carrying the description, instead of
        // returning null.
        if (entry == null) {
            throw new FileNotFoundException(getDescription());
        }
        return jarFile.getInputStream(entry);
    }
}
