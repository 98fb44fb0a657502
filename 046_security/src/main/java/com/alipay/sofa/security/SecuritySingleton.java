/*
 * Keeps identity properties in one enum instance; before init, getIdentity returns null and
 * isInitialized false.
 */
package com.alipay.sofa.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application's identity, read once from its identity file (key=value lines).
 */
public enum SecuritySingleton {
    INSTANCE;

    private volatile Properties identity;

    public void init(String identityFile) throws IOException {
        File file = new File(identityFile);
        // Directories and missing paths fail before any read.
        if (!file.isFile()) {
            throw new IOException("identity file " + identityFile + " not found");
        }
        Properties properties = new Properties();
        // The set is loaded fully before the volatile field is written, so readers never see a
        // half-read set; a later init replaces it.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        identity = properties;
    }

    public String getIdentity(String key) {
        return identity == null ? null : identity.getProperty(key);
    }

    public boolean isInitialized() {
        return identity != null;
    }
}
