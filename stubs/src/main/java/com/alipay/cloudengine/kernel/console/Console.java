/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.console;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.provider.DefaultAppNameProvider;
import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * The container console: a line "name args..." runs the method _name(CommandInterpreter) of the
 * registered command providers; the application set with setapp is kept between lines.
 */
public class Console {
    private final BundleContext context;
    private volatile String     app;

    public Console(BundleContext context) {
        this.context = context;
    }

    /** Runs one command line; false when no provider has the command. */
    public boolean execute(String line, PrintStream out) {
        String[] words = line.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return true;
        }
        for (OsgiServiceHolder<CECommandProvider> holder : OsgiFrameworkUtils.getServices(context,
            CECommandProvider.class)) {
            CECommandProvider provider = holder.getService();
            Method method;
            try {
                method = provider.getClass().getMethod("_" + words[0], CommandInterpreter.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            Interpreter interpreter = new Interpreter(Arrays.asList(words).subList(1, words.length),
                out);
            try {
                method.invoke(provider, interpreter);
            } catch (InvocationTargetException e) {
                e.getTargetException().printStackTrace(out);
            } catch (IllegalAccessException e) {
                e.printStackTrace(out);
            }
            return true;
        }
        out.println("Unknown command: " + words[0]);
        return false;
    }

    private class Interpreter implements CECommandInterpreter {
        private final List<String> args;
        private final PrintStream  out;
        private int                next;

        Interpreter(List<String> args, PrintStream out) {
            this.args = new ArrayList<String>(args);
            this.out = out;
        }

        @Override
        public void setApp(String appName) {
            app = appName;
        }

        @Override
        public String getApp() {
            return app;
        }

        @Override
        public String getDefaultAppName() {
            OsgiServiceHolder holder = OsgiFrameworkUtils.getService(context,
                DefaultAppNameProvider.class);
            return holder == null ? "" : ((DefaultAppNameProvider) holder.getService())
                .getDefaultAppName();
        }

        @Override
        public String nextArgument() {
            return next < args.size() ? args.get(next++) : null;
        }

        @Override
        public Object execute(String cmd) {
            return Console.this.execute(cmd, out);
        }

        @Override
        public void print(Object o) {
            out.print(o);
        }

        @Override
        public void println() {
            out.println();
        }

        @Override
        public void println(Object o) {
            out.println(o);
        }

        @Override
        public void printStackTrace(Throwable t) {
            t.printStackTrace(out);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void printDictionary(Dictionary dic, String title) {
            out.println(title);
            for (Enumeration keys = dic.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                out.println("  " + key + " = " + dic.get(key));
            }
        }

        @Override
        public void printBundleResource(Bundle bundle, String resource) {
            out.println(bundle.getEntry(resource));
        }
    }
}
