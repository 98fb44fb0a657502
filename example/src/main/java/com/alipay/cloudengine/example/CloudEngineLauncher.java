/*
 * main() runs one session through start(), deploy() for each argument, command() for each input
 * line and shutdown(); start() sets the framework, context, plug-in manager, deployer and console
 * fields, so the other methods need it to have run first. Plug-ins are bundles whose directory
 * holds only a generated manifest, and their classes come from the host through boot delegation
 * and the packages classPathPackages() finds. shutdown() checks context and deployer for null
 * before using them.
 */
package com.alipay.cloudengine.example;

import com.alipay.cloudengine.kernel.console.Console;
import com.alipay.cloudengine.kernel.deployer.Deployer;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorageFactory;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.storage.DirectoryArtifactStorageFactory;
import com.alipay.cloudengine.plugin.manager.BundlePluginManager;
import com.alipay.cloudengine.plugin.manager.api.AcePluginManager;
import com.alipay.cloudengine.plugin.manager.api.PluginManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The host: starts the OSGi framework (Equinox) with Felix EventAdmin, registers the kernel's
 * services, starts the plug-ins in the order security, runtime, RPC, REST, deploys each .ace
 * directory named on the command line, then runs console commands read from standard input until
 * "exit" or the end of input, and shuts the container down.
 *
 * <pre>java -cp ... com.alipay.cloudengine.example.CloudEngineLauncher target/sample.ace</pre>
 */
public class CloudEngineLauncher {
    /**
     * Topic of the event sent in shutdown before the applications are undeployed.
     */
    public static final String   SHUTDOWN_TOPIC = "com/alipay/cloudengine/kernel/lifecycle/shutdown";

    /** Plug-in name and activator, in start order; a plug-in whose activator is not built is left out. */
    static final String[][]      PLUGINS        = {
            { "com.alipay.sofa.security", "com.alipay.sofa.security.activator.SecurityActivator" },
            { "com.alipay.sofa.runtime",
                    "com.alipay.sofa.runtime.alipaycomp.ceintegration.SofaAlipayActivator",
                    "com.alipay.sofa.runtime.ce.integration.activator.SofaActivator" },
            { "com.alipay.sofa.rpc", "com.alipay.sofa.rpc.integration.AlipayRpcActivator" },
            { "com.alipay.sofa.rest", "com.alipay.sofa.rest.integration.ce.RestActivator" } };

    private final File           home;
    /**
     * This and the fields below are set by start(); until then deploy, command and the getters see
     * null.
     */
    private Framework            framework;
    private BundleContext        context;
    private Deployer             deployer;
    private Console              console;
    private BundlePluginManager  pluginManager;

    public CloudEngineLauncher(File home) {
        this.home = home;
    }

    /**
     * Home comes from a system property and defaults to target/cloudengine, relative to the
     * working directory.
     */
    public static void main(String[] args) throws Exception {
        CloudEngineLauncher launcher = new CloudEngineLauncher(new File(System.getProperty(
            "com.alipay.cloudengine.kernel.home", "target/cloudengine")));
        // A preset app count is kept; otherwise it is the number of arguments with a floor of one,
        // e.g. two .ace paths give "2" and none gives "1".
        if (System.getProperty("cloudengine.app.count") == null) {
            System.setProperty("cloudengine.app.count", String.valueOf(Math.max(1, args.length)));
        }
        try {
            launcher.start();
        } catch (BundleException e) {
            // a plug-in that fails to start ends the run: the framework's threads would keep the host alive
            System.out.println("Start failed: " + e.getMessage());
            e.printStackTrace();
            launcher.shutdown();
            System.exit(1);
        }
        // A DeploymentException is printed and the remaining applications still deploy; any other
        // exception ends main.
        for (String app : args) {
            try {
                launcher.deploy(new File(app));
            } catch (DeploymentException e) {
                System.out.println("Deploy " + app + " failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in,
            StandardCharsets.UTF_8));
        System.out.print("ce> ");
        // The loop ends at end of input or at a line that trims to "exit", so "  exit " also stops
        // it; the command's result is not used.
        for (String line; (line = in.readLine()) != null;) {
            if ("exit".equals(line.trim())) {
                break;
            }
            launcher.command(line, System.out);
            System.out.print("ce> ");
        }
        launcher.shutdown();
        // servers the plug-ins leave behind (the web-service transport's pool) must not keep the host alive
        System.exit(0);
    }

    /**
     * EventAdmin, the storage factory and the plug-in manager are registered before any plug-in
     * activator runs.
     */
    public void start() throws Exception {
        File storage = new File(home, "osgi");
        // Storage is wiped on each start, and with osgi.clean no bundle state survives between
        // runs.
        deleteRecursively(storage);
        // where the kernel keeps the libraries it puts in place of an application's own copies
        new File(home, "synthetic/synthetic-library").mkdirs();
        new File(home, "synthetic/synthetic-spring").mkdirs();
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", storage.getAbsolutePath());
        config.put("osgi.clean", "true");
        // With the application class loader as parent and boot delegation for every package,
        // classes are looked up on the host's class path first, which is how manifest-only
        // plug-ins find their activators.
        config.put("osgi.parentClassloader", "app");
        config.put("osgi.compatibility.bootdelegation", "true");
        config.put("org.osgi.framework.bootdelegation", "*");
        // Declares Java SE environments up to 1.8 so bundles requiring one of them can resolve.
        config.put("org.osgi.framework.system.capabilities.extra",
            "osgi.ee; osgi.ee=\"JavaSE\"; version:List<Version>=\"1.0,1.1,1.2,1.3,1.4,1.5,1.6,1.7,1.8\"");
        config.put("org.osgi.framework.system.packages.extra", classPathPackages());
        config.put("eclipse.ignoreApp", "true");
        config.put("osgi.noShutdown", "true");
        config.put("com.alipay.cloudengine.kernel.home", home.getAbsolutePath());
        config.put("cloudengine.upgrade.version", System.getProperty("cloudengine.upgrade.version",
            "1.0.0"));
        config.put("cloudengine.build.time", System.getProperty("cloudengine.build.time", ""));
        // The first FrameworkFactory on the class path is used; with none, next() throws
        // NoSuchElementException.
        Iterator<FrameworkFactory> factories = ServiceLoader.load(FrameworkFactory.class).iterator();
        framework = factories.next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();

        // EventAdmin is installed from the file holding its Activator class, found through that
        // class's code source.
        Bundle eventAdmin = context.installBundle(EventAdmin.class.getName(), Files.newInputStream(
            new File(org.apache.felix.eventadmin.impl.Activator.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).toPath()));
        eventAdmin.start();

        pluginManager = new BundlePluginManager(context);
        context.registerService(ArtifactStorageFactory.class.getName(),
            new DirectoryArtifactStorageFactory(), null);
        context.registerService(new String[] { AcePluginManager.class.getName(),
                PluginManager.class.getName() }, pluginManager, null);
        deployer = new Deployer(context);
        console = new Console(context);

        // Candidates are tried in order and the first class that loads wins; loading with
        // initialize false runs no static code. E.g. the runtime row uses its second activator
        // only when the first is not on the class path.
        for (String[] plugin : PLUGINS) {
            String activator = null;
            for (int i = 1; i < plugin.length && activator == null; i++) {
                try {
                    Class.forName(plugin[i], false, getClass().getClassLoader());
                    activator = plugin[i];
                } catch (ClassNotFoundException e) {
                    // not built: the next candidate, or none
                }
            }
            if (activator == null) {
                System.out.println("Plug-in " + plugin[0] + " is not built, left out.");
                continue;
            }
            // The reference: location makes the framework use the generated directory in place.
            Bundle bundle = context.installBundle("reference:"
                                                  + pluginDirectory(plugin[0], activator).toURI());
            // A start failure throws BundleException to main before the bundle is recorded with
            // the plug-in manager.
            bundle.start();
            pluginManager.addInstalled(bundle);
        }
    }

    /** A plug-in bundle is a directory with only a manifest: its classes come from the host's class path. */
    private File pluginDirectory(String symbolicName, String activator) throws IOException {
        File dir = new File(home, "plugins/" + symbolicName);
        File manifestFile = new File(dir, "META-INF/MANIFEST.MF");
        manifestFile.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Bundle-Version", "1.0.0");
        attributes.putValue("Bundle-Activator", activator);
        try (OutputStream out = new FileOutputStream(manifestFile)) {
            manifest.write(out);
        }
        return dir;
    }

    /**
     * Every package on the host's class path, exported by the system bundle, so that what an
     * application or a plug-in fragment imports resolves to the host's classes.
     */
    static String classPathPackages() throws IOException {
        Set<String> packages = new TreeSet<String>();
        List<File> entries = new ArrayList<File>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            entries.add(new File(entry));
        }
        // An index loop, because Class-Path entries are appended while iterating and scanned in
        // the same pass; a for-each would throw ConcurrentModificationException.
        for (int i = 0; i < entries.size(); i++) {
            File file = entries.get(i);
            if (file.isDirectory()) {
                addPackages(file, "", packages);
            } else if (file.getName().endsWith(".jar") && file.isFile()) {
                try (JarFile jar = new JarFile(file)) {
                    // a launcher jar (as a test runner makes) names the real class path in its manifest
                    String classPath = jar.getManifest() == null ? null : jar.getManifest()
                        .getMainAttributes().getValue("Class-Path");
                    if (classPath != null) {
                        for (String url : classPath.trim().split("\\s+")) {
                            try {
                                // Relative names resolve against the jar's URI, e.g. lib/a.jar
                                // next to /tmp/r/boot.jar gives /tmp/r/lib/a.jar.
                                entries.add(new File(file.toURI().resolve(url)));
                            } catch (IllegalArgumentException e) {
                                // not a file on this machine
                            }
                        }
                    }
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String name = e.nextElement().getName();
                        int slash = name.lastIndexOf('/');
                        // slash > 0 skips default-package classes and the META-INF check skips
                        // versioned copies; e.g. org/x/Y.class adds org.x.
                        if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF")) {
                            packages.add(name.substring(0, slash).replace('/', '.'));
                        }
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : packages) {
            // Only names of word characters, dots and $ are kept, so a folder like foo-bar is
            // dropped; the rest are comma-joined in sorted order, or empty if none remain.
            if (name.matches("[\\w.$]+")) {
                sb.append(sb.length() == 0 ? "" : ",").append(name);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the dotted package name in prefix while descending; e.g. com/a/B.class gives prefix
     * "com.a." and package com.a, while a class at the root, with an empty prefix, adds nothing.
     */
    private static void addPackages(File dir, String prefix, Set<String> packages) {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which ends this branch.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addPackages(child, prefix + child.getName() + ".", packages);
            } else if (child.getName().endsWith(".class") && prefix.length() > 0) {
                packages.add(prefix.substring(0, prefix.length() - 1));
            }
        }
    }

    public void deploy(File ace) throws Exception {
        // Made absolute, so a relative .ace path resolves against the working directory.
        deployer.deploy(ace.getAbsoluteFile());
    }

    public boolean command(String line, PrintStream out) {
        return console.execute(line, out);
    }

    public Deployer getDeployer() {
        return deployer;
    }

    public BundleContext getContext() {
        return context;
    }

    /** Posts the kernel shutdown event, undeploys the applications and stops the framework. */
    public void shutdown() throws Exception {
        // context is null if start() never got the framework running; sendEvent is synchronous, so
        // handlers finish before undeployment begins.
        ServiceReference<?> reference = context == null ? null : context
            .getServiceReference(EventAdmin.class.getName());
        if (reference != null) {
            ((EventAdmin) context.getService(reference)).sendEvent(new Event(SHUTDOWN_TOPIC,
                (Map<String, Object>) new HashMap<String, Object>()));
        }
        if (deployer != null) {
            deployer.undeployAll();
        }
        // Waits at most 10 seconds for the framework to stop; the result is not checked.
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Children go first, since a directory must be empty to be deleted; listFiles is null for
     * plain files and missing paths, and failed deletes are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
