/*
 * A Spring Resource decorator that passes every call to the wrapped resource except
 * getInputStream. For names ending in .xml it returns the content run through VariableFilter with
 * the module properties, and for other names the raw stream. createRelative wraps its result too,
 * so resources reached relative to a wrapped one are treated the same way.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.context;

import com.alipay.sofa.runtime.log.VariableFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * @Description 模块上下文资源地址
 */
public class VelocityDecoratedResource implements Resource {

    private Resource     decoratedResource;

    private Properties   properties;

    private static final String XML_SUFFIX = ".xml";

    public VelocityDecoratedResource(Resource resource, Properties properties) {
        this.decoratedResource = resource;
        this.properties = properties;
    }

    public boolean exists() {
        return decoratedResource.exists();
    }

    public boolean isReadable() {
        return decoratedResource.isReadable();
    }

    public boolean isOpen() {
        return decoratedResource.isOpen();
    }

    public URL getURL() throws IOException {
        return decoratedResource.getURL();
    }

    public URI getURI() throws IOException {
        return decoratedResource.getURI();
    }

    public File getFile() throws IOException {
        return decoratedResource.getFile();
    }

    public long contentLength() throws IOException {
        return decoratedResource.contentLength();
    }

    public long lastModified() throws IOException {
        return decoratedResource.lastModified();
    }

    public Resource createRelative(String relativePath) throws IOException {
        Resource resource = decoratedResource.createRelative(relativePath);
        return new VelocityDecoratedResource(resource, properties);
    }

    public String getFilename() {
        return decoratedResource.getFilename();
    }

    public String getDescription() {
        return decoratedResource.getDescription();
    }

    public InputStream getInputStream() throws IOException {
        // The suffix test is case-sensitive, so "beans.XML" is passed through untouched.
        if (decoratedResource.getFilename().endsWith(XML_SUFFIX)) {
            return parserStreamByVelocity();
        } else {
            return decoratedResource.getInputStream();
        }

    }

    /**
     * The whole resource is buffered in memory because the bytes are read twice, once to detect
     * the encoding and once to evaluate. The source stream is closed before either read.
     */
    private InputStream parserStreamByVelocity() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream in = decoratedResource.getInputStream()) {
            IOUtils.copy(in, baos);
        }
        byte[] bytes = baos.toByteArray();
        String encoding = VariableFilter.directEncoding(new ByteArrayInputStream(bytes));
        // Only entries stored directly in the Properties are copied, not its defaults, and a
        // non-String key or value fails the cast with ClassCastException.
        Map<String, String> configs = new HashMap<>();
        for (Object key : properties.keySet()) {
            configs.put((String) key, (String) properties.get(key));
        }
        return VariableFilter.getInstance().evaluate(configs, new ByteArrayInputStream(bytes),
                encoding);
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
