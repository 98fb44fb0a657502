/* Stand-in for the container kernel: console commands that print resource monitors. */
package com.alipay.cloudengine.kernel.management.cmd;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.provider.AbstractCommandProvider;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import org.eclipse.osgi.framework.console.CommandInterpreter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Commands that print a monitor line repeatedly: -i interval in ms (1000), -c count (10), -h
 * lines between titles (10), -t with the time.
 */
public abstract class MonitorCommandProvider extends AbstractCommandProvider {
    /** Parses the remaining arguments of the command. */
    protected OptionSet parserCommand(CommandInterpreter intp) {
        OptionParser parser = new OptionParser();
        parser.accepts("i").withRequiredArg().ofType(Integer.class).defaultsTo(1000);
        parser.accepts("c").withRequiredArg().ofType(Integer.class).defaultsTo(10);
        parser.accepts("h").withRequiredArg().ofType(Integer.class).defaultsTo(10);
        parser.accepts("t");
        List<String> args = new ArrayList<String>();
        for (String arg; (arg = intp.nextArgument()) != null;) {
            args.add(arg);
        }
        return parser.parse(args.toArray(new String[0]));
    }

    protected void doMonitor(CECommandInterpreter intp, OptionSet options, MonitorCallback callback) {
        int interval = (Integer) options.valueOf("i");
        int count = (Integer) options.valueOf("c");
        int headerEvery = Math.max(1, (Integer) options.valueOf("h"));
        boolean withTime = options.has("t");
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        for (int i = 0; i < count; i++) {
            if (i % headerEvery == 0) {
                intp.println((withTime ? pad("time", 10) : "") + row(callback.getHeader(), callback));
            }
            intp.println((withTime ? pad(format.format(new Date()), 10) : "")
                         + row(callback.getValues(), callback));
            if (i < count - 1) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static String row(String[] cells, MonitorCallback callback) {
        int[] spacings = callback.getSpacings();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            int width = spacings != null && i < spacings.length ? spacings[i] : Math.max(
                callback.getSpacing() + cells[i].length(), 12);
            sb.append(pad(cells[i], width));
        }
        return sb.toString();
    }

    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
