/*
 * Abstraction over where a module archive is read from: an input stream plus its file name; the
 * nested creator always returns a URL-backed location.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import com.alipay.sofa.dynamic.module.spi.module.impl.UrlModuleLocation;

import java.io.InputStream;

public interface ModuleLocation {

    InputStream getInputStream() throws Exception;

    String getFileName();

    static class ModuleLocationCreator {
        public static ModuleLocation createModuleLocation(String url) {
            return new UrlModuleLocation(url);
        }
    }
}
