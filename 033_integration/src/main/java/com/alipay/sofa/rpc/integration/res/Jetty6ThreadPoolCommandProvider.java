/*
 * Provides two CloudEngine console commands over a Jetty 6 thread pool, each with a short alias:
 * one prints the pool's configured limits once, the other samples live queue and thread counts
 * repeatedly. Values are not read from the pool directly but through attributes of the
 * ResourceMonitor passed in. Those attributes are looked up once in the constructor and read again
 * on every print.
 */
package com.alipay.sofa.rpc.integration.res;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.management.cmd.MonitorCallback;
import com.alipay.cloudengine.kernel.management.cmd.MonitorCommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;
import com.alipay.cloudengine.kernel.spi.management.ResourceAttribute;
import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;

import java.util.ArrayList;
import java.util.List;

import joptsimple.OptionSet;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.mortbay.thread.BoundedThreadPool;

/**
 * jetty线程池输出命令
 */
public class Jetty6ThreadPoolCommandProvider extends MonitorCommandProvider {

    /**
     * Tree prefixes: SYMBOLIC1 marks a non-final line of the config listing and SYMBOLIC2 marks
     * the last one.
     */
    public static final String      SYMBOLIC1 = " ├";
    public static final String      SYMBOLIC2 = " └";
    BoundedThreadPool               threadPool;
    ResourceMonitor                 jettyMonitor;
    /**
     * Column titles for the live view. Their order must match the order in which getValues adds
     * blockQueue, active and idle. The monitor's total count is not shown in this view.
     */
    String[]                        headers   = { "blockQueue", "active", "idle" };
    ResourceAttribute               blockQueue;                                    // 阻塞队列大小
    ResourceAttribute               active;
    ResourceAttribute               idle;
    ResourceAttribute               maxIdleTime;                                   // 最大空闲时间
    ResourceAttribute               maxThread;                                     // 最大线程数
    ResourceAttribute               minThread;                                     // 最小线程数

    /**
     * The attribute lookups need the monitor to hold these keys already.
     * Jetty6ThreadPoolResMonitor adds them in its constructor, though blockQueue is only added
     * when its reflective field lookup succeeds.
     */
    public Jetty6ThreadPoolCommandProvider(BoundedThreadPool threadPool, ResourceMonitor monitor) {
        this.threadPool = threadPool;
        this.jettyMonitor = monitor;
        this.blockQueue = getResource(Jetty6ThreadPoolResMonitor.BLOCKQUEUE);
        this.active = getResource(Jetty6ThreadPoolResMonitor.ACTIVE);
        this.idle = getResource(Jetty6ThreadPoolResMonitor.IDLE);
        this.maxIdleTime = getResource(Jetty6ThreadPoolResMonitor.MAXIDLETIME);
        this.maxThread = getResource(Jetty6ThreadPoolResMonitor.MAXTHREAD);
        this.minThread = getResource(Jetty6ThreadPoolResMonitor.MINTHREAD);
    }

    private ResourceAttribute getResource(String key) {
        return jettyMonitor.getAttribute(key);
    }

    @ShortName(name = "jettycfg")
    public void _jtc(CommandInterpreter intp) {
        // Alias that runs _jettycfg under the short name jettycfg.
        _jettycfg(intp);
    }

    @CmdDescriptrion(des = "查看jetty线程池初始化参数。", bnf = "[<app>]", group = CmdGroup.rpc)
    public void _jettycfg(CommandInterpreter intp) {
        CECommandInterpreter ceIntp = (CECommandInterpreter) intp;
        // When no application is selected, selectApp returns null and the command prints nothing.
        String appName = ConsoleUtils.selectApp(ceIntp);
        if (appName == null) {
            return;
        }
        try {
            ceIntp.println("[ jetty-threadpool ]");
            // Each value is read live from its attribute; for a max idle time of 60000 this prints
            // " ├maxIdleTime = 60000". Any read failure is rethrown as an unchecked exception.
            ceIntp.println(SYMBOLIC1 + Jetty6ThreadPoolResMonitor.MAXIDLETIME + " = "
                + this.maxIdleTime.getValue().toString());
            ceIntp.println(SYMBOLIC1 + Jetty6ThreadPoolResMonitor.MAXTHREAD + " = "
                + this.maxThread.getValue().toString());
            ceIntp.println(SYMBOLIC2 + Jetty6ThreadPoolResMonitor.MINTHREAD + " = "
                + this.minThread.getValue().toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @ShortName(name = "jetty")
    public void _jt(CommandInterpreter intp) {
        // Alias that runs _jetty under the short name jetty.
        _jetty(intp);
    }

    @CmdDescriptrion(des = "查看jetty线程池状态。\n" + "-i打印间隔时间(单位ms,default=1000)，"
                         + "-c打印次数(default=10)，-h标题出现间隔(default=10)，\n" + "-t是否打印时间。", bnf = "[app] [<-i><num>] [<-c><num>] [<-h><num>] [<-t>]", group = CmdGroup.rpc)
    public void _jetty(CommandInterpreter intp) {
        CECommandInterpreter ceIntp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceIntp);
        if (appName == null) {
            return;
        }
        // The parsed options carry the interval, count, header repeat and timestamp flags listed
        // in the command description, which doMonitor applies while it calls the callback below.
        OptionSet optionSet = parserCommand(intp);
        doMonitor(ceIntp, optionSet, new MonitorCallback() {
            @Override
            public String[] getHeader() {
                return headers;
            }

            @Override
            public String[] getValues() {
                // Called for each sample row, so the three values are fresh reads. For example, a
                // queue of 2 with 18 active and 2 idle threads yields ["2", "18", "2"] under the
                // headers.
                List<String> values = new ArrayList<String>(3);
                try {
                    values.add(blockQueue.getValue().toString());
                    values.add(active.getValue().toString());
                    values.add(idle.getValue().toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return values.toArray(new String[3]);
            }

            @Override
            public int getSpacing() {
                // Returns a fixed spacing of 4, which doMonitor uses when laying out the table.
                return 4;
            }

            @Override
            public int[] getSpacings() {
                return null;
            }
        });
    }
}
