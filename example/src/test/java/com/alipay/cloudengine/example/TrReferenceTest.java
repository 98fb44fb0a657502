/*
 * Deploys one application, "echo", whose single module declares EchoService both as provider and
 * as remote references. The tests then call through those references to check callbacks, reliable
 * sync-tx checking, serialize types and the caller's name. ace writes the application from the XML
 * template, start deploys it once for the whole class, and reference fetches beans from its Spring
 * context. The provider, callback and handler classes report into the static EVENTS and CALLBACKS
 * queues, which the tests poll with timeouts; all tests share these queues and run in no fixed
 * order.
 */
package com.alipay.cloudengine.example;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.ComponentInfo;
import com.alipay.sofa.runtime.spring.SpringComponent;
import com.alipay.sofa.service.hsf.service.ctx.ContextQueryComponent;
import com.taobao.hsf.exception.HSFException;
import com.taobao.hsf.domain.HSFRequest;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaTrResponseCallback;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaReliableContext;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaSyncTxCallback;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Through the XML path: an application of its own publishes EchoService over TR and
 * WS; its remote references call it with XML callbacks, a reliable sync-tx call, Hessian 1, and
 * the provider sees the caller's application name.
 */
public class TrReferenceTest {
    /**
     * The XML declares viaClass and viaRef as callback methods and record as a reliable sync-tx
     * method, so their effects are observed through the queues rather than through return values.
     */
    public interface EchoService {
        String echo(String word);

        String viaClass(String word);

        String viaRef(String word);

        void record(String entry);
    }

    /**
     * Unbounded queue into which TxHandler puts "checked ..." and the provider puts "served ...",
     * in the order they happen; it is never cleared between tests.
     */
    static final BlockingQueue<String> EVENTS    = new LinkedBlockingQueue<String>();

    /**
     * Receives "class ..." from ClassCallback and "ref ..." from RefCallback.
     */
    static final BlockingQueue<String> CALLBACKS = new LinkedBlockingQueue<String>();

    public static class EchoImpl implements EchoService {
        /**
         * The caller here is the application itself, so "hi" comes back as "hi from echo".
         */
        public String echo(String word) {
            return word + " from "
                   + new ContextQueryComponent().queryCurrentContextInfo().getCallerAppName();
        }

        public String viaClass(String word) {
            return word;
        }

        public String viaRef(String word) {
            return word;
        }

        public void record(String entry) {
            EVENTS.add("served " + entry);
        }
    }

    /**
     * Named by callback-class for viaClass. Exceptions are not recorded, so a failed call shows up
     * as a poll that times out with null.
     */
    public static class ClassCallback implements SofaResponseCallback {
        public void onAppResponse(Object appResponse, String methodName) {
            CALLBACKS.add("class " + appResponse);
        }

        public void onAppException(Throwable throwable, String methodName) {
        }

        public void onHSFException(HSFException hsfException, String methodName) {
        }
    }

    /**
     * Bound to viaRef through the refCallback bean that callback-ref names.
     */
    public static class RefCallback implements SofaTrResponseCallback {
        public void onAppResponse(Object appResponse, String methodName, HSFRequest hsfRequest) {
            CALLBACKS.add("ref " + appResponse);
        }

        public void onAppException(Throwable throwable, String methodName, HSFRequest hsfRequest) {
        }

        public void onHSFException(HSFException hsfException, String methodName,
                                   HSFRequest hsfRequest) {
        }
    }

    public static class TxHandler implements SofaSyncTxCallback {
        /**
         * The sync-tx handler of echoTr and echoRt. The tests expect ctxObject to be the caller's
         * invoke context and txId to be "record", e.g. "checked order-7 record", and every check
         * answers COMMITED.
         */
        public TxStatus getTransactionStatus(Object ctxObject, String txId) {
            EVENTS.add("checked " + ctxObject + " " + txId);
            return TxStatus.COMMITED;
        }
    }

    /**
     * Binary name of this class; appending "$EchoService" and the like gives the nested classes'
     * names in the form the XML needs.
     */
    static final String NAME   = TrReferenceTest.class.getName();

    /** a reference that calls with a serialize type */
    static final String SERIALIZED = "<rt:reference id=\"echo%s\" unique-id=\"rt\" interface=\""
                                     + NAME + "$EchoService\" jvm-first=\"false\"><rt:binding.tr>"
                                     + "<rt:global-attrs serialize-type=\"%s\"/></rt:binding.tr>"
                                     + "</rt:reference>";

    /**
     * Two %s remain for ace to fill: the reliable attribute of the sofa:service TR binding and
     * that of the rt:service global attributes. The SERIALIZED copies are already formatted here,
     * adding the bean echoHessian with serialize-type hessian and echoJava with java. echoTr and
     * echoRt carry the TxHandler and mark record as reliable, while echoWs goes only through the
     * WS binding.
     */
    static final String XML    = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                                 + " xmlns:sofa=\"http://www.alipay.com/schema/service\""
                                 + " xmlns:rt=\"http://www.alipay.com/schema/rest\">"
                                 + "<bean id=\"echoImpl\" class=\"" + NAME + "$EchoImpl\"/>"
                                 + "<sofa:service ref=\"echoImpl\" interface=\"" + NAME
                                 + "$EchoService\"><sofa:binding.tr><sofa:attributes"
                                 + " reliable=\"%s\"/></sofa:binding.tr><sofa:binding.ws/>"
                                 + "</sofa:service>"
                                 + "<bean id=\"refCallback\" class=\"" + NAME + "$RefCallback\"/>"
                                 + "<sofa:reference id=\"echoTr\" interface=\"" + NAME
                                 + "$EchoService\" local-first=\"false\"><sofa:binding.tr>"
                                 + "<sofa:syncTxHandler class=\"" + NAME + "$TxHandler\"/>"
                                 + "<sofa:method name=\"viaClass\" type=\"callback\""
                                 + " callback-class=\"" + NAME + "$ClassCallback\"/>"
                                 + "<sofa:method name=\"viaRef\" type=\"callback\""
                                 + " callback-ref=\"refCallback\"/>"
                                 + "<sofa:method name=\"record\" type=\"reliable\""
                                 + " isSyncTx=\"true\"/>"
                                 + "</sofa:binding.tr></sofa:reference>"
                                 + "<sofa:reference id=\"echoWs\" interface=\"" + NAME
                                 + "$EchoService\" local-first=\"false\"><sofa:binding.ws/>"
                                 + "</sofa:reference>"
                                 // the same through the runtime's own service and reference tags
                                 + "<rt:service ref=\"echoImpl\" unique-id=\"rt\" interface=\""
                                 + NAME + "$EchoService\"><rt:binding.tr><rt:global-attrs"
                                 + " reliable=\"%s\"/></rt:binding.tr></rt:service>"
                                 + "<rt:reference id=\"echoRt\" unique-id=\"rt\" interface=\""
                                 + NAME + "$EchoService\" jvm-first=\"false\"><rt:binding.tr>"
                                 + "<rt:reliable><rt:syncTxHandler class=\"" + NAME
                                 + "$TxHandler\"/></rt:reliable><rt:method name=\"record\""
                                 + " type=\"reliable\" relibale.syncTx=\"true\"/>"
                                 + "</rt:binding.tr></rt:reference>"
                                 + String.format(SERIALIZED, "Hessian", "hessian")
                                 + String.format(SERIALIZED, "Java", "java") + "</beans>";


    /**
     * One container for the whole class; stop shuts it down only while the framework is still
     * started.
     */
    static CloudEngineLauncher launcher;

    @BeforeClass
    public static void start() throws Exception {
        ContainerTest.loopbackRpcPorts();
        // The container lives under home()/container, while ace writes the application beside it
        // under home().
        launcher = new CloudEngineLauncher(new File(home(), "container"));
        launcher.start();
        // Both reliable attributes are "true"; "echo" is the application name that reference looks
        // up.
        launcher.deploy(ace("echo", "true", "true"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (launcher != null && ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework).isStarted()) {
            launcher.shutdown();
        }
    }

    /**
     * By default this is target/cloudengine-test-tr-reference.
     */
    static File home() {
        return new File(System.getProperty("cloudengine.test.home", "target/cloudengine-test")
                        + "-tr-reference");
    }

    /** an application of one module that holds the XML above */
    static File ace(String name, String reliable, String rtReliable) throws Exception {
        // Lays out an exploded application directory, e.g. home()/echo.ace holding
        // config/sofa-config.properties and lib/module.jar, and returns that directory for deploy.
        File ace = new File(home(), name + ".ace");
        new File(ace, "config").mkdirs();
        new File(ace, "lib").mkdirs();
        write(new FileOutputStream(new File(ace, "config/sofa-config.properties")), "app_name="
                                                                                    + name
                                                                                    + "\nrun_mode=default\n");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // The module is named com.example plus the application name, e.g. com.example.echo. Its
        // one entry, META-INF/spring/<name>.xml, holds the formatted XML.
        manifest.getMainAttributes().putValue("Module-Name", "com.example." + name);
        JarOutputStream module = new JarOutputStream(new FileOutputStream(new File(ace,
            "lib/module.jar")), manifest);
        module.putNextEntry(new JarEntry("META-INF/spring/" + name + ".xml"));
        // write closes the JarOutputStream, which also finishes the entry and the jar.
        write(module, String.format(XML, reliable, rtReliable));
        return ace;
    }

    /**
     * The finally block closes the stream even when the write throws.
     */
    static void write(OutputStream out, String text) throws Exception {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    static EchoService reference(String id) {
        // Takes the application's first Spring component; iterator().next() throws if there is
        // none.
        ComponentInfo spring = SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext("echo")
            .getComponentManager().getComponentInfosByType(SpringComponent.SPRING_COMPONENT_TYPE)
            .iterator().next();
        return (EchoService) ((ApplicationContext) spring.getImplementation().getTarget())
            .getBean(id);
    }

    @Test
    public void xmlCallbacksAreCalledWithTheAnswer() throws Exception {
        EchoService echo = reference("echoTr");
        // A callback method returns null to the caller, and the answer goes to the callback
        // instead. Each poll waits up to 5 seconds and yields null, failing the assert, if nothing
        // arrives.
        assertEquals(null, echo.viaClass("one"));
        assertEquals("class one", CALLBACKS.poll(5, TimeUnit.SECONDS));
        assertEquals(null, echo.viaRef("two"));
        assertEquals("ref two", CALLBACKS.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void reliableCallIsCheckedThenServed() throws Exception {
        // the caller's transaction context, handed to the sync-tx handler's check
        SofaReliableContext.setInvokeContext("order-7");
        reference("echoTr").record("tx-1");
        // The check comes before the serving, and its first value is the context set above.
        assertEquals("checked order-7 record", EVENTS.poll(5, TimeUnit.SECONDS));
        assertEquals("served tx-1", EVENTS.poll(5, TimeUnit.SECONDS));
        // served once, though the service is provided over TR and WS
        assertEquals(null, EVENTS.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void runtimeTagReliableCallIsCheckedThenServed() throws Exception {
        SofaReliableContext.setInvokeContext("order-8");
        reference("echoRt").record("tx-2");
        // what comes before it is served (the other test's message may still be in the queue)
        List<String> before = new ArrayList<String>();
        String event;
        // Takes events until tx-2 is served; if 5 seconds pass with no event, the test fails with
        // everything seen so far as the message.
        while (!"served tx-2".equals(event = EVENTS.poll(5, TimeUnit.SECONDS))) {
            assertNotNull(before.toString(), event);
            before.add(event);
        }
        // Only asserts that this test's check came before the serving, not where it sits among
        // leftover events.
        assertTrue(before.toString(), before.contains("checked order-8 record"));
    }

    @Test
    public void referenceCallsWithItsSerializeType() {
        // Over Hessian the call succeeds with the provider's usual answer.
        assertEquals("hi from echo", reference("echoHessian").echo("hi"));
        try {
            reference("echoJava").echo("hi");
            // fail throws an AssertionError, which the catch below does not take, so a
            // Java-serialized call that succeeds fails the test.
            fail("Java serialization is refused");
        } catch (SofaRpcException e) {
            // String.valueOf keeps a missing cause from throwing; it reads "null", and the
            // assertion then fails with that as the message.
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains(
                "invalid serialize type: 2"));
        }
    }

    @Test
    public void providerSeesTheCallerApp() {
        // Both the TR and the WS reference report the caller as "echo", the application that holds
        // them.
        assertEquals("hi from echo", reference("echoTr").echo("hi"));
        assertEquals("hi from echo", reference("echoWs").echo("hi"));
    }
}
