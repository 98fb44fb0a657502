/*
 * Module location backed by a URL string that is opened on demand.
 */
package com.alipay.sofa.dynamic.module.spi.module.impl;

import com.alipay.sofa.dynamic.module.spi.module.ModuleLocation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlModuleLocation implements ModuleLocation {
    private String moduleUrl;

    public UrlModuleLocation(String url) {
        this.moduleUrl = url;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A malformed string fails here with MalformedURLException; each call opens a new stream,
        // which the caller must close.
        URL url = new URL(this.moduleUrl);
        return url.openStream();
    }

    @Override
    public String getFileName() {
        // Takes the text after the last slash, so "a/b/mod.jar" gives "mod.jar"; with no slash,
        // the whole string is returned.
        return moduleUrl.substring(moduleUrl.lastIndexOf('/') + 1);
    }

    public String getModuleUrl() {
        return moduleUrl;
    }

    public void setModuleUrl(String moduleUrl) {
        this.moduleUrl = moduleUrl;
    }
}
