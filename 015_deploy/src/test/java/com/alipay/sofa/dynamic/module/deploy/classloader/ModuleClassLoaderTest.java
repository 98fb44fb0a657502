package com.alipay.sofa.dynamic.module.deploy.classloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.alipay.sofa.dynamic.module.spi.command.CommandType;

import java.net.URL;

import org.junit.Test;

/**
 * The routing that keeps a module apart from its host: bridge classes only from the module, shared
 * packages only from the host, the rest module first, then the host.
 */
public class ModuleClassLoaderTest {

    private final ClassLoader host = getClass().getClassLoader();

    private final ModuleClassLoader loader = new ModuleClassLoader(new URL[0], host, false);

    @Test
    public void routesByPrefix() throws Exception {
        assertSame(CommandType.class, loader.loadClass(CommandType.class.getName()));
        assertSame(Test.class, loader.loadClass(Test.class.getName()));
        try {
            loader.loadClass("com.alipay.sofa.dynamic.module.bridge.ModuleBootStrapper");
            fail("bridge classes come from the module alone");
        } catch (ClassNotFoundException expected) {
            // no fallback to the host
        }
    }

    @Test
    public void resourcesOutsideTheModuleAreClassFilesOnly() {
        assertNotNull(loader.getResource(CommandType.class.getName().replace('.', '/') + ".class"));
        assertNull(loader.getResource("META-INF/spring.factories"));
    }
}
