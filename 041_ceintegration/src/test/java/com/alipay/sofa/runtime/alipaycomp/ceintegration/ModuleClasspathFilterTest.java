/*
 * Tests the module class path filter hook and the Alipay module deployment validator, using
 * dynamic proxies for the bundle context and the descriptors. The first test lays out a temporary
 * home with library and Spring jars and points SofaActivator's static bundle context at a proxy
 * whose getProperty answers that home. The filtered class path must keep app.jar, swap the
 * zoneclient and ehcache jars for the home's copies, drop the MVC plug-in jar and append the
 * Spring support jar. The second test checks which descriptors count as modules.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The class path filters and the module deployment validator. */
public class ModuleClasspathFilterTest {
    @Test
    public void filtersSwapTheKernelLibrariesAndDropTheMvcPlugin() throws Exception {
        final File home = Files.createTempDirectory("ce-home").toFile();
        File library = new File(home, "synthetic/synthetic-library");
        File spring = new File(home, "synthetic/synthetic-spring");
        library.mkdirs();
        spring.mkdirs();
        new File(library, "zoneclient-core-9.jar").createNewFile();
        new File(library, "ehcache-core-9.jar").createNewFile();
        new File(spring, "spring-context-support-9.jar").createNewFile();
        // The static field is saved and restored in finally so later tests do not see the proxy.
        BundleContext previous = SofaActivator.sofaPluginBundleContext;
        SofaActivator.sofaPluginBundleContext = (BundleContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { BundleContext.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Any getProperty call answers the home path whatever the key; every other
                    // method returns null.
                    return "getProperty".equals(method.getName()) ? home.getAbsolutePath() : null;
                }
            });

        // Copied into an ArrayList because Arrays.asList is fixed-size and cannot grow or shrink.
        List<String> classpath = new ArrayList<String>(Arrays.asList("zoneclient-core-1.jar",
            "app.jar", "ehcache-core-1.jar", "mvc-sofa-integration-plugin-1.jar"));
        List<String> result;
        try {
            result = new ModuleClasspathFilterHookImpl().filteClasspath(classpath,
                new HashMap<String, String>());
        } finally {
            SofaActivator.sofaPluginBundleContext = previous;
        }

        // Expected order: app.jar kept, then the home's zoneclient-core-9 and ehcache-core-9 jars
        // in place of the version-1 entries, then the Spring support jar; the MVC plug-in jar is
        // gone.
        assertEquals(Arrays.asList("app.jar", new File(library, "zoneclient-core-9.jar")
            .getAbsolutePath(), new File(library, "ehcache-core-9.jar").getAbsolutePath(),
            new File(spring, "spring-context-support-9.jar").getAbsolutePath()), result);
    }

    @Test
    public void aBundleIsAModuleOnlyWithADeploymentFragment() {
        // Symbolic name bundle, no fragment, module name m: not a module.
        assertFalse(new AlipayModuleDeploymentValidator().isModuleDeployment(descriptor("bundle",
            null, "m")));
        // Symbolic name bundle with a fragment counts as a module even with no module name.
        assertTrue(new AlipayModuleDeploymentValidator().isModuleDeployment(descriptor("bundle",
            "<web/>", null)));
        // No symbolic name but module name m counts as a module.
        assertTrue(new AlipayModuleDeploymentValidator().isModuleDeployment(descriptor(null, null,
            "m")));
    }

    /**
     * getSymbolicName answers symbolicName and getDeploymentFragment answers fragment; every other
     * method, getModuleName included, answers moduleName.
     */
    private DeploymentDescriptor descriptor(final String symbolicName, final String fragment,
                                            final String moduleName) {
        return (DeploymentDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { DeploymentDescriptor.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if ("getSymbolicName".equals(method.getName())) {
                        return symbolicName;
                    }
                    return "getDeploymentFragment".equals(method.getName()) ? fragment : moduleName;
                }
            });
    }
}
