/*
 * Installs a module through a four-stage pipeline whose stages hand results to one another through
 * one-element arrays created anew each time the pipeline is built. The stages locate or unpack the
 * module files, read its manifest and settings into a descriptor, register a runtime manager with
 * the framework, then create and run its runner. A failed run unregisters the manager again, and a
 * TASK module is unregistered right after its run. Any other module is marked ACTIVATED and, if
 * the request asks for it, switched in as the active version of its name.
 */
package com.alipay.sofa.dynamic.module.core.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.api.module.ModuleType;
import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.core.StandardModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.core.pipeline.AbstractPipelineStage;
import com.alipay.sofa.dynamic.module.core.pipeline.StandardPipeline;
import com.alipay.sofa.dynamic.module.deploy.runner.RunnerFactory;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.command.CommandType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleConstants;
import com.alipay.sofa.dynamic.module.spi.module.ModuleDescriptor;
import com.alipay.sofa.dynamic.module.spi.module.ModuleLocation;
import com.alipay.sofa.dynamic.module.spi.module.ModuleTenantConfig;
import com.alipay.sofa.dynamic.module.spi.pipeline.Pipeline;
import com.alipay.sofa.dynamic.module.spi.runner.ModuleRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a module from its URL: a module directory is used where it lies, an archive is unpacked
 * into the framework's root area. The module holds META-INF/MANIFEST.MF (Dynamic-Module-Type, -Name,
 * -Version), classes/ (with spring/*.xml and conf/) and lib/*.jar, and its settings in
 * module_&lt;env&gt;.properties and conf/tenant/tenant_conf, at its top or under classes/. The
 * module class path ends with the bridge the host ships.
 */
public class InstallCommand extends AbstractCommand {

    /**
     * Resource path of the bootstrapper class, used to find the host's bridge location that ends
     * each module class path, and as a suffix length when the bridge sits in a class directory.
     */
    private static final String BRIDGE_CLASS = "com/alipay/sofa/dynamic/module/bridge/ModuleBootStrapper.class";

    public InstallCommand(StandardDynamicFramework dynamicFramework) {
        super(dynamicFramework);
    }

    @Override
    public CommandType supportCommandType() {
        return CommandType.INSTALL;
    }

    @Override
    public boolean validate(CommandRequest request) {
        // Install is the one command keyed by a URL rather than a module name, since name and
        // version may come from the manifest instead.
        return request.getModuleUrl() != null && !request.getModuleUrl().isEmpty();
    }

    @Override
    public String getCommandDesc() {
        return "install a module from its url";
    }

    @Override
    public Pipeline buildPipeline() {
        // One-element arrays let the anonymous stages share results; each stage reads what the
        // stage before it stored, so the stage order must stay as it is.
        final File[] moduleRoot = new File[1];
        final ModuleDescriptor[] descriptor = new ModuleDescriptor[1];
        final StandardModuleRuntimeManager[] manager = new StandardModuleRuntimeManager[1];
        return new StandardPipeline("install").appendStage(new AbstractPipelineStage("module-area") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response)
                                                                                                throws Exception {
                moduleRoot[0] = prepareModuleArea(request.getModuleUrl());
                return response;
            }
        }).appendStage(new AbstractPipelineStage("module-descriptor") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response)
                                                                                                throws Exception {
                descriptor[0] = createDescriptor(request, moduleRoot[0]);
                return response;
            }
        }).appendStage(new AbstractPipelineStage("module-register") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response) {
                manager[0] = new StandardModuleRuntimeManager(descriptor[0], dynamicFramework);
                // A false return from registration is reported as the module being installed
                // already, and the run stage is not reached.
                if (!dynamicFramework.registerModuleRuntimeManager(manager[0])) {
                    return response.fail("module " + descriptor[0].getModuleUniqueName()
                                         + " is installed already");
                }
                return response;
            }
        }).appendStage(new AbstractPipelineStage("module-run") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response)
                                                                                                throws Exception {
                try {
                    // The runner is stored on the runner model before it runs, which is where
                    // uninstall later finds it to shut it down.
                    ModuleRunner runner = RunnerFactory.createDeployer(manager[0]);
                    manager[0].getModuleRunnerModel().setModuleRunner(runner);
                    runner.run();
                } catch (Exception e) {
                    // A failed run unregisters the manager so it does not stay registered, then
                    // rethrows the exception to the pipeline.
                    dynamicFramework.unregisterModuleRuntimeManager(manager[0]);
                    throw e;
                }
                // A TASK module counts as done once run returns: it is unregistered and never
                // marked ACTIVATED.
                if (manager[0].getModuleType() == ModuleType.TASK) {
                    dynamicFramework.unregisterModuleRuntimeManager(manager[0]);
                    return response.success("task " + manager[0].getModuleUniqueName() + " done");
                }
                manager[0].setModuleState(ModuleState.ACTIVATED);
                if (request.isActive()) {
                    // The currently active manager of that name is looked up and handed to the
                    // framework together with the new one.
                    dynamicFramework.switchModuleVersion(
                        dynamicFramework.getActiveModuleRuntimeManager(manager[0].getModuleName()),
                        manager[0]);
                }
                return response.success("module " + manager[0].getModuleUniqueName()
                                        + " installed");
            }
        });
    }

    /**
     * A module directory is used in place; an archive is unpacked under the root area.
     */
    private File prepareModuleArea(String moduleUrl) throws Exception {
        URL url = new URL(moduleUrl);
        // A file URL naming a directory is used in place with nothing copied; anything else is
        // read as an archive through ModuleLocation.
        if ("file".equals(url.getProtocol()) && new File(url.toURI()).isDirectory()) {
            return new File(url.toURI());
        }
        ModuleLocation location = ModuleLocation.ModuleLocationCreator.createModuleLocation(moduleUrl);
        String fileName = location.getFileName();
        // The archive file name minus its last extension names the unpack directory, e.g.
        // foo-1.0.jar gives foo-1.0; a name with no dot, or only a leading dot such as .mod, is
        // kept whole.
        int dot = fileName.lastIndexOf('.');
        File root = new File(dynamicFramework.getModuleRootArea(), dot > 0 ? fileName.substring(0,
            dot) : fileName);
        // If that directory already exists, a new directory beside it named with the base name, a
        // dash and a generated suffix is used instead, so an earlier unpack is not written over.
        if (root.exists()) {
            root = Files.createTempDirectory(root.getAbsoluteFile().getParentFile().toPath(),
                root.getName() + "-").toFile();
        }
        // The root is made absolute and normalized so the prefix check below compares paths of the
        // same form.
        Path rootPath = root.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(location.getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = rootPath.resolve(entry.getName()).normalize();
                // An entry whose name resolves outside the root, such as ../x, stops the install
                // with an exception; files written before it stay where they are.
                if (!target.startsWith(rootPath)) {
                    throw new IllegalArgumentException("bad entry in module archive: "
                                                       + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created here because an archive need not list a
                    // directory entry before the files inside it.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes, since the zip stream ends at each
                    // entry boundary; REPLACE_EXISTING lets a later duplicate entry overwrite an
                    // earlier one.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return root;
    }

    private ModuleDescriptor createDescriptor(CommandRequest request, File root) throws Exception {
        Properties mf = new Properties();
        File manifestFile = new File(root, ModuleConstants.MODULE_MANIFEST);
        // With no manifest the attributes stay empty, so name and version must then come from the
        // request and the type falls back to APP.
        if (manifestFile.isFile()) {
            try (InputStream in = new FileInputStream(manifestFile)) {
                for (Map.Entry<Object, Object> entry : new Manifest(in).getMainAttributes()
                    .entrySet()) {
                    // Keys keep the spelling found in the manifest and Properties lookups are
                    // case-sensitive, so the manifest must spell attribute names exactly as the
                    // ModuleConstants keys do.
                    mf.setProperty(((Attributes.Name) entry.getKey()).toString(),
                        (String) entry.getValue());
                }
            }
        }
        // Request values win over manifest values, so a request can install an archive under
        // another name or version.
        String name = request.getModuleName() != null ? request.getModuleName() : mf
            .getProperty(ModuleConstants.MODULE_NAME);
        String version = request.getModuleVersion() != null ? request.getModuleVersion() : mf
            .getProperty(ModuleConstants.MODULE_VERSION);
        if (name == null || version == null) {
            throw new IllegalArgumentException("module name and version are not given in "
                                               + request.getModuleUrl());
        }
        ModuleDescriptor descriptor = new ModuleDescriptor(name, version, request.isBundledInApp());
        descriptor.setModuleLocation(ModuleLocation.ModuleLocationCreator
            .createModuleLocation(request.getModuleUrl()));
        descriptor.setWorkingArea(root.getAbsolutePath());
        descriptor.setModuleMf(mf);
        // The type is trimmed and upper-cased, so " task " maps to TASK; text that names no
        // ModuleType makes valueOf throw IllegalArgumentException.
        descriptor.setModuleType(ModuleType.valueOf(mf.getProperty(ModuleConstants.MODULE_TYPE,
            ModuleType.APP.name()).trim().toUpperCase()));

        String env = request.getModuleEnv() != null ? request.getModuleEnv()
            : ModuleConstants.MODULE_DEFAULT_ENV;
        // The env picks which properties file is read, looked for at the module top first and then
        // under classes/; if neither exists the config starts empty.
        Properties config = load(find(root, ModuleConstants.MODULE_PROPERTIES_PREFIX + env
                                            + ModuleConstants.MODULE_PROPERTIES_SUFFIX));
        // Request configs are put last, so they override keys read from the file.
        config.putAll(request.getModuleConfigs());
        descriptor.setModuleConfig(config);

        File tenantConf = find(root, ModuleConstants.MODULE_TENANT_CONFIG + File.separator
                                     + ModuleConstants.MODULE_TENANT_CONFIG_DEFAULT);
        if (tenantConf != null) {
            descriptor.setModuleTenantConfig(new ModuleTenantConfig(load(tenantConf)));
        }

        List<URL> classPath = new ArrayList<URL>();
        // Class path order is classes/, then the lib jars sorted by path, then the bridge.
        File classes = new File(root, ModuleConstants.MODULE_CLASSPATH[0]);
        if (classes.isDirectory()) {
            classPath.add(classes.toURI().toURL());
        }
        for (File jar : list(new File(root, ModuleConstants.MODULE_CLASSPATH[1]), ".jar")) {
            classPath.add(jar.toURI().toURL());
        }
        // The bridge is appended last, after the module's own classes and jars.
        classPath.add(bridgeLocation());
        descriptor.setClassPath(classPath.toArray(new URL[0]));

        List<URL> springXmls = new ArrayList<URL>();
        for (File xml : list(new File(root, ModuleConstants.SPRING_DIR), ".xml")) {
            springXmls.add(xml.toURI().toURL());
        }
        descriptor.setSpringXmls(springXmls.toArray(new URL[0]));
        return descriptor;
    }

    /**
     * Where the host's copy of the bridge lies: the jar or class directory holding the bootstrapper.
     */
    private URL bridgeLocation() throws Exception {
        URL url = InstallCommand.class.getClassLoader().getResource(BRIDGE_CLASS);
        if (url == null) {
            throw new IllegalStateException("the module bridge is not on the host class path");
        }
        String text = url.toString();
        if ("jar".equals(url.getProtocol())) {
            // For a jar URL such as jar:file:/h/bridge.jar!/com/... the part between "jar:" and
            // "!/" is kept, giving file:/h/bridge.jar.
            return new URL(text.substring("jar:".length(), text.indexOf("!/")));
        }
        // For a class directory the resource path is cut off the end, leaving the directory URL,
        // e.g. file:/h/classes/.
        return new URL(text.substring(0, text.length() - BRIDGE_CLASS.length()));
    }

    private static File find(File root, String name) {
        // The module top is tried first, then classes/; the first regular file found wins.
        for (File file : new File[] { new File(root, name),
                new File(new File(root, ModuleConstants.MODULE_CLASSPATH[0]), name) }) {
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static List<File> list(File dir, String suffix) {
        List<File> files = new ArrayList<File>();
        // listFiles returns null for a missing or unreadable directory, which yields an empty
        // list; only direct children are taken, never files in subdirectories.
        File[] found = dir.listFiles();
        if (found != null) {
            for (File file : found) {
                if (file.isFile() && file.getName().endsWith(suffix)) {
                    files.add(file);
                }
            }
        }
        // listFiles gives no defined order, so sorting by path makes class path and Spring XML
        // order the same on every run.
        files.sort(null);
        return files;
    }
}
