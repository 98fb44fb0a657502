/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.util.osgi.manifest;

import java.io.IOException;
import java.io.Writer;

public interface BundleManifest {
    interface BundleSymbolicName {
        String getSymbolicName();
    }

    String getHeader(String name);

    void setHeader(String name, String value);

    BundleSymbolicName getBundleSymbolicName();

    void write(Writer writer) throws IOException;
}
