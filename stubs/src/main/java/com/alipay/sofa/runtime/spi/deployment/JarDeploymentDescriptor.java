/* Stand-in for the runtime core: module descriptors read from the application jars. */
package com.alipay.sofa.runtime.spi.deployment;

import org.springframework.context.ApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** A jar of the application; a module when its manifest names one. */
public class JarDeploymentDescriptor implements DeploymentDescriptor {
    private final File                              file;
    private final JarFile                           jarFile;
    private final Manifest                          manifest;
    private final DeploymentDescriptorConfiguration configuration;
    private final Map<String, Object>               attributes = new HashMap<String, Object>();
    private boolean                                 lib;
    private boolean                                 library;
    private ApplicationContext                      applicationContext;
    private ClassLoader                             classLoader;
    private long                                    startTime;
    private long                                    endTime;

    public JarDeploymentDescriptor(File file, DeploymentDescriptorConfiguration configuration)
                                                                                          throws IOException {
        this.file = file;
        this.jarFile = new JarFile(file);
        Manifest mf = jarFile.getManifest();
        this.manifest = mf == null ? new Manifest() : mf;
        this.configuration = configuration == null ? DeploymentDescriptorConfiguration.getDefault()
            : configuration;
    }

    public JarFile getJarFile() {
        return jarFile;
    }

    public File getFile() {
        return file;
    }

    private String header(List<String> names) {
        for (String name : names) {
            String value = manifest.getMainAttributes().getValue(name);
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getModuleName() {
        return header(configuration.getModuleNameIdentities());
    }

    @Override
    public String getSymbolicName() {
        String bsn = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
        return bsn == null ? null : bsn.split(";")[0].trim();
    }

    @Override
    public String getWebModuleName() {
        return header(configuration.getWebModuleNameIdentities());
    }

    @Override
    public boolean isWebModule() {
        return getWebModuleName() != null;
    }

    @Override
    public Manifest getManifest() {
        return manifest;
    }

    @Override
    public List<String> getRequiredModules() {
        List<String> result = new ArrayList<String>();
        String value = header(configuration.getRequireModuleIdentities());
        if (value != null) {
            for (String s : value.split(",")) {
                if (s.trim().length() > 0) {
                    result.add(s.trim());
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, byte[]> getSpringResources() {
        Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.startsWith("META-INF/spring/") && name.endsWith(".xml")) {
                try (InputStream in = jarFile.getInputStream(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    result.put(name, out.toByteArray());
                } catch (IOException e) {
                    throw new IllegalStateException("read " + name + " of " + file, e);
                }
            }
        }
        return result;
    }

    @Override
    public String getDeploymentFragment() {
        return manifest.getMainAttributes().getValue("Deployment-Fragment");
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public boolean isLib() {
        return lib;
    }

    @Override
    public void setLib(boolean lib) {
        this.lib = lib;
    }

    @Override
    public boolean isLibrary() {
        return library;
    }

    @Override
    public void setLibrary(boolean library) {
        this.library = library;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void startDeploy() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public void deployFinish() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public long getElapsedTime() {
        return endTime - startTime;
    }

    @Override
    public int compareTo(DeploymentDescriptor o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        return getModuleName() == null ? getName() : getModuleName();
    }
}
