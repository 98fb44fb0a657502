/*
 * Checks that the jettycfg and trcfg commands write the configured pool sizes to the console. A
 * dynamic proxy implements the interpreter and collects every println argument into one shared
 * buffer. The output of both commands builds up in that buffer, and each assertion searches the
 * whole text.
 */
package com.alipay.sofa.rpc.integration.res;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.sofa.rpc.integration.cmd.TrThreadPoolMonitorCommandProvider;
import org.junit.Test;
import org.mortbay.thread.BoundedThreadPool;

import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * The jettycfg and trcfg console commands print the settings of the Jetty and TR pools
 * through their resource monitors.
 */
public class RpcConsoleCommandsTest {

    @Test
    public void poolCommandsPrintTheirSettings() throws Exception {
        final StringBuilder out = new StringBuilder();
        // The handler records only println calls that carry arguments, answers getApp with a fixed
        // name, and returns null for every other method.
        CECommandInterpreter intp = (CECommandInterpreter) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { CECommandInterpreter.class },
            (proxy, method, args) -> {
                if (method.getName().equals("println") && args != null) {
                    out.append(args[0]).append('\n');
                } else if (method.getName().equals("getApp")) {
                    return "rpcApp";
                }
                return null;
            });

        BoundedThreadPool jettyPool = new BoundedThreadPool();
        jettyPool.setMaxThreads(120);
        jettyPool.setMinThreads(12);
        Jetty6ThreadPoolResMonitor monitor = new Jetty6ThreadPoolResMonitor(jettyPool);
        new Jetty6ThreadPoolCommandProvider(jettyPool, monitor)._jettycfg(intp);
        assertTrue(out.toString(), out.toString().contains(Jetty6ThreadPoolResMonitor.MAXTHREAD + " = 120"));
        // The trailing newline stops this from matching the max line, because "= 120" also
        // contains "= 12"; without it, a missing min line could still pass.
        assertTrue(out.toString(), out.toString().contains(Jetty6ThreadPoolResMonitor.MINTHREAD + " = 12\n"));

        // No task is submitted, so the pool starts no threads; the shutdown at the end only
        // releases it.
        ThreadPoolExecutor trPool = new ThreadPoolExecutor(7, 77, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10));
        new TrThreadPoolMonitorCommandProvider(trPool)._trcfg(intp);
        assertTrue(out.toString(), out.toString().contains("corePoolSize = 7"));
        assertTrue(out.toString(), out.toString().contains("maximumPoolSize = 77"));
        trPool.shutdown();
    }
}
