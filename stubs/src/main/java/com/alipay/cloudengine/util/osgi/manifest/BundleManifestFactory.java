/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.util.osgi.manifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/** Bundle manifests kept in a java.util.jar.Manifest. */
public class BundleManifestFactory {
    public static BundleManifest createBundleManifest() {
        return new JarBundleManifest(new Manifest());
    }

    public static BundleManifest createBundleManifest(Dictionary<String, String> headers) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Enumeration<String> keys = headers.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            manifest.getMainAttributes().putValue(key, headers.get(key));
        }
        return new JarBundleManifest(manifest);
    }

    static class JarBundleManifest implements BundleManifest {
        private final Manifest manifest;

        JarBundleManifest(Manifest manifest) {
            this.manifest = manifest;
            if (manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null) {
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            }
        }

        @Override
        public String getHeader(String name) {
            return manifest.getMainAttributes().getValue(name);
        }

        @Override
        public void setHeader(String name, String value) {
            if (value == null) {
                manifest.getMainAttributes().remove(new Attributes.Name(name));
            } else {
                manifest.getMainAttributes().putValue(name, value);
            }
        }

        @Override
        public BundleSymbolicName getBundleSymbolicName() {
            final String value = getHeader("Bundle-SymbolicName");
            return new BundleSymbolicName() {
                @Override
                public String getSymbolicName() {
                    return value == null ? null : value.split(";")[0].trim();
                }
            };
        }

        @Override
        public void write(Writer writer) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            manifest.write(out);
            writer.write(new String(out.toByteArray(), StandardCharsets.UTF_8));
            writer.flush();
        }
    }
}
