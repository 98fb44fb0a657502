/*
 * Each test starts its own non-web Spring Boot context from App, which imports boot-runtime.xml,
 * and closes it with try-with-resources. GreeterImpl keeps a static latch and thread field so the
 * test thread can see when init ran and on which thread. Because they are static, they are shared
 * by every context started in the same JVM.
 */
package com.alipay.sofa.example.boot;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ImportResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * On the Boot path: a Boot application's slite2 service and reference tags publish and call
 * over JVM, an async-init bean's init method runs off the main thread, and BootExample prints the
 * program jar's version.
 */
public class BootRuntimeTest {

    public interface Greeter {
        String greet(String name);
    }

    public static class GreeterImpl implements Greeter {
        /**
         * With a count of one, await returns true as soon as any init call has run, and the latch
         * then stays open.
         */
        static final CountDownLatch initialized = new CountDownLatch(1);
        static volatile Thread      initThread;

        public void init() {
            // Volatile, so the thread written by init is visible to the test thread after the
            // await returns.
            initThread = Thread.currentThread();
            initialized.countDown();
        }

        @Override
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    /** Not a component, so BootExample's scan of this package leaves it out. */
    @EnableAutoConfiguration
    @ImportResource("classpath:boot-runtime.xml")
    static class App {
    }

    /**
     * WebApplicationType.NONE keeps the context from starting a web server; the application name
     * is set as a property of each run.
     */
    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
            .properties("spring.application.name=boot-runtime").run();
    }

    @Test
    public void referenceCallsTheServiceOverJvm() {
        try (ConfigurableApplicationContext context = start()) {
            Greeter reference = (Greeter) context.getBean("greeterReference");
            // The reference bean must be a different object from the service bean, so the greet
            // call below goes through the reference and not straight to GreeterImpl.
            assertNotSame(context.getBean("greeter"), reference);
            assertEquals("Hello, Boot", reference.greet("Boot"));
        }
    }

    @Test
    public void asyncInitMethodRunsOffTheMainThread() throws Exception {
        try (ConfigurableApplicationContext context = start()) {
            assertTrue(GreeterImpl.initialized.await(10, TimeUnit.SECONDS));
            // A thread other than the test thread, which started the context, shows that init ran
            // asynchronously.
            assertNotSame(Thread.currentThread(), GreeterImpl.initThread);
        }
    }

    @Test
    public void bootExamplePrintsTheVersion() {
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BootExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* span line breaks; the bracketed value must be non-empty, as in
        // sofa-boot.version=[1.0].
        assertTrue(printed.toString(), printed.toString().matches("(?s).*sofa-boot\\.version=\\[[^\\]]+\\].*"));
    }
}
