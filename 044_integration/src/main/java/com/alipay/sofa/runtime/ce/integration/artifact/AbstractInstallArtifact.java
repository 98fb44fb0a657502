/*
 * Base deployment artifact that ties an artifact identity and its storage to an OSGi bundle, which
 * is supplied later through setBundle. Name, type, version and scope come from the identity and
 * the file system comes from the storage, while uninstall and refresh act on the bundle directly
 * and wrap any BundleException in a DeploymentException. The bundle manifest is read from the
 * artifact's file system once, under a lock, and then cached. Subclasses bracket bundle operations
 * with pushThreadContextClassLoader and popThreadContextClassLoader, which keep a per-thread stack
 * so that the caller's context class loader is restored afterwards.
 */
package com.alipay.sofa.runtime.ce.integration.artifact;

import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactFS;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactFSEntry;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactIdentity;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorage;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifest;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifestFactory;
import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

public abstract class AbstractInstallArtifact implements InstallArtifact {

    protected final static String OSGI_BUNDLE_MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Guards only the lazy manifest load; the other fields are read and written without it.
     */
    protected final Object        monitor              = new Object();

    /**
     * Null until setBundle is called; uninstall, refresh and the subclass operations dereference
     * it, so it must be set before they run.
     */
    protected Bundle              bundle;

    protected BundleManifest      bundleManifest;

    protected ArtifactIdentity    identity;

    protected ArtifactStorage     artifactStorage;

    /**
     * Cached app name; while it is null, getAppName derives a name from the artifact file name.
     */
    protected String              appName;

    /**
     * Holds arbitrary named values; setProperty returns the value previously stored under that
     * name, or null if there was none.
     */
    private Map<String, Object>   property             = new HashMap<>();

    /**
     * Each thread gets its own deque, so nested pushes on one thread unwind in last-in, first-out
     * order and threads never see each other's entries.
     */
    private final ThreadLocal<BlockingDeque<ClassLoader>> contextClassLoaderStack = new ThreadLocal<BlockingDeque<ClassLoader>>() {
        @Override
        protected BlockingDeque<ClassLoader> initialValue() {
            return new LinkedBlockingDeque<ClassLoader>();
        }
    };

    public AbstractInstallArtifact(ArtifactIdentity identity, ArtifactStorage artifactStorage) {
        this.identity = identity;
        this.artifactStorage = artifactStorage;
    }

    public String getType() {
        return identity.getType();
    }

    public String getName() {
        return identity.getName();
    }

    public Version getVersion() {
        return identity.getVersion();
    }

    public String getScopeName() {
        return identity.getScopeName();
    }

    public State getState() {
        throw new UnsupportedOperationException("Don't support this method!");
    }

    public void uninstall() throws DeploymentException {
        try {
            bundle.uninstall();
        } catch (BundleException e) {
            throw new DeploymentException("uninstall bundle got error", e);
        }
    }

    @Override
    public ArtifactFS getArtifactFS() {
        return artifactStorage.getArtifactFS();
    }

    public boolean refresh() throws DeploymentException {
        try {
            bundle.update();
        } catch (BundleException e) {
            throw new DeploymentException("uninstall bundle got error", e);
        }
        return true;
    }

    @Override
    public Object setProperty(String name, Object value) {
        return property.put(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return property.get(name);
    }

    public Set<String> getPropertyNames() {
        // Returns the live key view of the property map, so names added later by setProperty show
        // up in it.
        return property.keySet();
    }

    public String getRepositoryName() {
        return null;
    }

    @Override
    public String getAppName() {
        // The name is derived only when setAppName has not supplied one.
        if (appName == null) {
            // 取文件名的前缀作为应用名
            String appLocation = getArtifactFS().getFile().getAbsolutePath();
            // Keeps the text after the last separator and before the first dot; for example,
            // /deploy/shop-web.ace gives shop-web.ace and then shop-web. The file name must
            // contain a dot, because otherwise indexOf returns -1 and substring(0, -1) throws.
            String temp = appLocation.substring(appLocation.lastIndexOf(File.separator)
                                                + File.separator.length());
            appName = temp.substring(0, temp.indexOf('.'));
        }
        return appName;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public BundleManifest getBundleManifest() {
        // The lock makes concurrent first calls load the manifest only once; a value stored
        // through setBundleManifest, which does not take the lock, is returned as it is.
        synchronized (monitor) {
            if (bundleManifest == null) {
                bundleManifest = getManifestFromArtifactFS();
            }
            return bundleManifest;
        }
    }

    /**
     * Returns the factory's no-argument manifest instead of throwing when the entry is missing or
     * cannot be read; either way, an error is logged.
     */
    private BundleManifest getManifestFromArtifactFS() {
        ArtifactFSEntry manifestEntry = artifactStorage.getArtifactFS().getEntry(
            OSGI_BUNDLE_MANIFEST);
        Dictionary<String, String> manifestHeaders;
        if (manifestEntry != null && manifestEntry.exists()) {
            manifestHeaders = new Hashtable<String, String>();
            try {
                // checkManifestEnding runs on the artifact's file before the manifest is parsed;
                // an IOException from that check or from parsing leads to the fallback manifest.
                FileUtils.checkManifestEnding(manifestEntry.getArtifactFS().getFile());
                Manifest manifest;
                try (InputStream manifestInput = manifestEntry.getInputStream()) {
                    manifest = new Manifest(manifestInput);
                }
                Attributes attributes = manifest.getMainAttributes();
                // Only the main attributes are copied, so per-entry sections are dropped; each
                // copied header is also logged.
                for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
                    manifestHeaders.put(entry.getKey().toString(), entry.getValue().toString());
                    SofaLogger.DEFAULT_LOG.info(entry.getKey().toString() + "="
                                                + entry.getValue().toString());
                }
            } catch (IOException e) {
                SofaLogger.DEFAULT_LOG.error(identity.getName() + " read manifest got a error, ", e);
                return BundleManifestFactory.createBundleManifest();
            }
        } else {
            SofaLogger.DEFAULT_LOG.error(identity.getName() + " don't have manifest, it's abnormal!");
            return BundleManifestFactory.createBundleManifest();
        }
        return BundleManifestFactory.createBundleManifest(manifestHeaders);
    }

    public void setBundleManifest(BundleManifest bundleManifest) {
        this.bundleManifest = bundleManifest;
    }

    /**
     * The current loader is pushed even when no bundle loader is found, so every push must be
     * matched by exactly one popThreadContextClassLoader on the same thread.
     */
    protected void pushThreadContextClassLoader() {
        Thread currentThread = Thread.currentThread();

        ClassLoader oldContextClassLoader = currentThread.getContextClassLoader();
        contextClassLoaderStack.get().push(oldContextClassLoader);

        ClassLoader newContextClassLoader = null;
        Bundle bundle = getBundle();

        // Any Throwable is swallowed and leaves the context loader unchanged, while the old loader
        // stays on the stack for the matching pop.
        try {
            newContextClassLoader = EquinoxUtils.getBundleClassLoader(bundle);
        } catch (Throwable e) {
            // Bundle may not be resolved
            SofaLogger.DEFAULT_LOG.info("Bundle class loader not available, it may not be resolved");
        }

        if (newContextClassLoader != null) {
            currentThread.setContextClassLoader(newContextClassLoader);
            SofaLogger.DEFAULT_LOG.info(
                "Thread context class loader '{}' pushed and set to '{}'",
                oldContextClassLoader, newContextClassLoader);
        } else {
            SofaLogger.DEFAULT_LOG
                .info("Thread context class loader not found for bundle '{}'",
                    bundle == null ? null : bundle.getSymbolicName());
        }
    }

    protected void popThreadContextClassLoader() {
        Thread currentThread = Thread.currentThread();
        ClassLoader oldContextClassLoader = currentThread.getContextClassLoader();

        // pop throws NoSuchElementException on an empty deque, so a pop without an earlier push on
        // the same thread fails.
        ClassLoader newContextClassLoader = contextClassLoaderStack.get().pop();
        // Restores the loader saved by the matching push, even when that push did not change the
        // context loader.
        currentThread.setContextClassLoader(newContextClassLoader);

        SofaLogger.DEFAULT_LOG.info( "Thread context class loader '{}' popped and set to '{}'",
                oldContextClassLoader, newContextClassLoader);
    }
}
