/*
 * Wraps another Spring resource and delegates existence, URL, description and relative lookups to
 * it, but on each read loads the whole content, detects its encoding and returns the text after
 * VariableFilter fills placeholders from the given properties.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.log.VariableFilter;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * A module resource whose ${key} placeholders are filled from the application's settings when read.
 */
public class VelocityFilterResource extends AbstractResource {
    private final String              appName;
    private final String              filename;
    private final Resource            resource;
    private final Map<String, String> properties;
    private final Manifest            manifest;

    public VelocityFilterResource(String appName, String filename, Resource resource,
                                  Map<String, String> properties, Manifest manifest) {
        this.appName = appName;
        this.filename = filename;
        this.resource = resource;
        // A null map becomes an empty one, so evaluation always receives a map.
        this.properties = properties == null ? new HashMap<String, String>() : properties;
        this.manifest = manifest;
    }

    @Override
    public boolean exists() {
        return resource.exists();
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public URL getURL() throws IOException {
        return resource.getURL();
    }

    @Override
    public Resource createRelative(String relativePath) throws IOException {
        Resource relative = resource.createRelative(relativePath);
        // The relative resource is wrapped again with the same properties and manifest, so files
        // it points to are filtered too; its filename comes from the relative resource.
        return new VelocityFilterResource(appName, relative.getFilename(), relative, properties,
            manifest);
    }

    @Override
    public String getDescription() {
        return resource.getDescription();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The content is buffered in memory because it is read twice: once to detect the encoding,
        // once to evaluate it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = resource.getInputStream()) {
            byte[] buf = new byte[4096];
            // With a 4096-byte buffer, read returns at least one byte until end of stream, where
            // it returns -1, so the loop stops only at the end.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        byte[] bytes = out.toByteArray();
        String encoding = VariableFilter.directEncoding(new ByteArrayInputStream(bytes));
        return VariableFilter.getInstance().evaluate(properties, new ByteArrayInputStream(bytes),
            encoding);
    }
}
