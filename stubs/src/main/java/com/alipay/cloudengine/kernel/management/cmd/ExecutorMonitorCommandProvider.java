/* Stand-in for the container kernel: console commands that print resource monitors. */
package com.alipay.cloudengine.kernel.management.cmd;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import joptsimple.OptionSet;
import org.eclipse.osgi.framework.console.CommandInterpreter;

import java.util.concurrent.ThreadPoolExecutor;

/** Monitor commands for a JDK thread pool: its settings, and its state line by line. */
public abstract class ExecutorMonitorCommandProvider extends MonitorCommandProvider {
    protected final String[] jdkExecutorHeaders = { "blockQueue", "active", "poolSize",
            "completed" };

    protected void printJdkExecutorConfig(CommandInterpreter intp, ThreadPoolExecutor executor,
                                          String name) {
        intp.println("[ " + name + " ]");
        intp.println(" ├corePoolSize = " + executor.getCorePoolSize());
        intp.println(" ├maximumPoolSize = " + executor.getMaximumPoolSize());
        intp.println(" ├keepAliveTime = "
                     + executor.getKeepAliveTime(java.util.concurrent.TimeUnit.MILLISECONDS) + "ms");
        intp.println(" └queueCapacity = "
                     + (executor.getQueue().size() + executor.getQueue().remainingCapacity()));
    }

    protected void monitorJdkExecutorStatus(OptionSet options, CECommandInterpreter intp,
                                            final ThreadPoolExecutor executor, final String[] headers) {
        doMonitor(intp, options, new MonitorCallback() {
            @Override
            public String[] getHeader() {
                return headers;
            }

            @Override
            public String[] getValues() {
                return new String[] { String.valueOf(executor.getQueue().size()),
                        String.valueOf(executor.getActiveCount()),
                        String.valueOf(executor.getPoolSize()),
                        String.valueOf(executor.getCompletedTaskCount()) };
            }

            @Override
            public int getSpacing() {
                return 4;
            }

            @Override
            public int[] getSpacings() {
                return null;
            }
        });
    }
}
